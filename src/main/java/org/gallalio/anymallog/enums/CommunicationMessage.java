/*
 * Three communication outcomes: Complete, TranmissionError and Error.
 */
package org.gallalio.anymallog.enums;

public enum CommunicationMessage
{
    Complete,
    TranmissionError,
    Error
}
