package org.apache.http;

/**
 * 管理发送数据的字节数
 *
 */
public interface TransmissionListener {
    /**
     * 设置发送的字节数
     */
    void bytesTransferred(long bytes);
}
