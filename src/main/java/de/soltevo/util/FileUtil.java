package de.soltevo.util;

import de.soltevo.interfaces.SimpleProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 
 * The class FileUtil is a utility class for file handling.
 * 
 */
public class FileUtil {
  /**
   * Default buffer size for stream read and write operations.
   */
  public static final int                DEFAULT_BUFFERSIZE        = 8192;

  /**
   * File type extension separator character for filenames.
   */
  public static final char               FILE_EXTENSION_SEPARATOR  = '.';

  /**
   * Instance of logger for logging information and error messages.
   */
  private static Logger                  logger                    = Logger.getLogger(FileUtil.class.getName());

  /**
   * This class is a simple filter for filenames using a regular expression pattern.
   */
  public static class SimpleFilenameFilter implements FilenameFilter {
    /**
     * Compiled filename filter pattern.
     */
    private Pattern filenamePattern   = null;

    /**
     * Determines whether or not to exclude directories. Only files will be included if this flag is set to true,
     * otherwise directories will also be included.
     */
    private boolean excludeDirectories = false;

    /**
     * Creates a new SimpleFilenameFilter instance.
     * 
     * @param filenamePattern
     *          is the filename pattern for the filtered files. This parameter is not allowed to be null.
     * @param excludeDirectories
     *          determines whether or not to exclude directories - only files will be included if this flag is set to
     *          true.
     */
    public SimpleFilenameFilter(String filenamePattern, boolean excludeDirectories) {
      // An invalid regular expression throws PatternSyntaxException here, at construction time,
      // and not when filtering.
      this.filenamePattern = Pattern.compile(filenamePattern);
      this.excludeDirectories = excludeDirectories;
    }

    @Override
    public boolean accept(File directory, String filename) {
      boolean accept = false;
      boolean doFilenameMatching = true;

      // Only entries that are regular files reach the pattern when directories are excluded.
      // Directories, and names that do not exist in the directory, are rejected without matching.
      if (this.excludeDirectories) {
        File toCheck = new File(directory, filename);
        doFilenameMatching = toCheck.isFile();
      }

      if (doFilenameMatching && filename != null) {
        Matcher matcher = this.filenamePattern.matcher(filename);
        // matches() requires the whole filename to fit the pattern. The pattern "txt" therefore
        // does not accept "a.txt", but ".*\\.txt" does.
        accept = matcher.matches();
      }

      return accept;
    }
  }

  /**
   * This class is a simple filter for directories.
   */
  public static class DirectoryFilter implements FileFilter {
    /**
     * Determines whether or not to include directories in the result.
     */
    private boolean acceptDirectories = false;

    /**
     * Creates a new DirectoryFilter instance and sets the flag of whether or not to filter out directories.
     * 
     * @param acceptDirectories
     *          determines whether or not to include directories in the result.
     */
    public DirectoryFilter(boolean acceptDirectories) {
      this.acceptDirectories = acceptDirectories;
    }

    @Override
    public boolean accept(File file) {
      // The filter keeps only entries whose directory status equals the flag. With true it keeps
      // only directories; with false it keeps everything that is not a directory.
      return acceptDirectories == file.isDirectory();
    }
  }

  /**
   * Closes the given Closeable instance (input/outputstream) and logs an error message if the stream cannot be
   * closed.
   * 
   * @param toClose
   *          is the Closeable instance (input/outputstream) which MUST be closed. This parameter may be null.
   * 
   * @return true if the given closeable instance could be closed successfully, false if not.
   */
  public static boolean close(Closeable toClose) {
    boolean closed = false;

    // Null input returns false without logging, the same as a failed close. All Throwables,
    // including runtime errors thrown by close, are logged and swallowed here.
    try {
      if (toClose != null) {
        toClose.close();
        closed = true;
      }
    } catch (Throwable thr) {
      logger.severe("Failed to close stream: " + thr);
    }

    return closed;
  }

  /**
   * Loads the properties from the given property configuration file into the specified property instance. If the
   * property file doesn't exist or the read operation fails, an error message will be logged.
   * 
   * @param properties
   *          is the property instance which shall be filled. This parameter is not allowed to be null.
   * @param propertyFileLocation
   *          is the absolute path to the property configuration file. This parameter is not allowed to be null.
   * 
   * @return true if the properties have been loaded from the given file, false on error or exception.
   */
  public static boolean loadProperties(Properties properties, String propertyFileLocation) {
    boolean success = false;
    File propertyFile = new File(propertyFileLocation);

    // The path is checked first, so a missing or unreadable file is logged and returns false
    // instead of throwing. Properties.load reads the stream as ISO 8859-1.
    if (propertyFile.exists() && propertyFile.canRead() && propertyFile.isFile()) {
      FileInputStream propertyFileStream = null;

      try {
        propertyFileStream = new FileInputStream(propertyFile);
        properties.load(propertyFileStream);
        success = true;
      } catch (IOException ex) {
        logger.severe("Failed to read the properties from file " + propertyFileLocation + ": " + ex);
      } finally {
        close(propertyFileStream);
      }
    } else {
      logger.severe("The property configuration file " + propertyFileLocation + " is not set up properly.");
    }

    return success;
  }

  /**
   * Creates a new file on the file system (replacing an existing one) and the intermediate directories if they do
   * not exist. Only if the operation was successful, true will be returned. If the creation of intermediate
   * directories fails, no file will be created.
   * 
   * @param fileToCreate
   *          is the new file which shall be created. This parameter is not allowed to be null.
   * @param createDirectory
   *          determines whether or not the intermediate directories shall be created if they do not exist. If this
   *          parameter is set to false, the parent directories must exist.
   * 
   * @return true if the file could be created, false if the file could not be created successfully.
   * 
   * @see #createDirectory(String)
   * @see #createNewFile(File)
   */
  public static boolean createNewFile(File fileToCreate, boolean createDirectory) {
    // The result starts as true so that a path without a parent, or a call without directory
    // creation, goes straight to file creation.
    boolean created = true;

    if (createDirectory) {
      String parentDirectory = fileToCreate.getParent();
      // A relative name such as "a.txt" has no parent, so no directory is created for it.
      if (parentDirectory != null && parentDirectory.length() > 0) {
        created = createDirectory(parentDirectory);
      }
    }

    if (created) {
      created = createNewFile(fileToCreate);
    }

    return created;
  }

  /**
   * Creates the given file. If the file already exists, it will be deleted. All computed exceptions will be handled
   * internally and just logged.
   * 
   * @param fileToCreate
   *          is the file which shall be created. The parent directory/directories must exist. This parameter is not
   *          allowed to be null.
   * 
   * @return true if the file has been created, false on error.
   */
  public static boolean createNewFile(File fileToCreate) {
    boolean result = false;

    try {
      // The result of delete is not checked. If the old file cannot be removed, createNewFile
      // returns false because the path still exists.
      if (fileToCreate.exists()) {
        fileToCreate.delete();
      }

      result = fileToCreate.createNewFile();
    } catch (IOException ioexc) {
      logger.severe("Failed to create new file: " + ioexc);
    }

    return result;
  }

  /**
   * Creates the given directory and all needed parent directories if they don't exist.
   * 
   * @param pathToDirectory
   *          is the path to the directory which shall be created. This parameter may be null.
   * 
   * @return true if the given directory exists or has been created if it doesn't exist. Returns false on error or if
   *         the pathToDirectory is null.
   */
  public static boolean createDirectory(String pathToDirectory) {
    boolean result = false;

    if (pathToDirectory != null) {
      File directory = new File(pathToDirectory);
      // exists() is also true when a regular file has this path, so such a path yields true
      // without any directory being created.
      result = directory.exists();
      if (!result) {
        result = directory.mkdirs();
      }
    }

    return result;
  }

  /**
   * Loads the whole content from the given file into the given output stream.
   * 
   * @param output
   *          is the output stream used for file creation. This parameter cannot be null.
   * @param pathToFile
   *          is the absolute path to the file.
   * 
   * @return true if the file content could be written to output stream successfully, false on error.
   * 
   * @see #loadFileContent(OutputStream, File)
   */
  public static boolean loadFileContent(OutputStream output, String pathToFile) {
    return loadFileContent(output, new File(pathToFile));
  }

  /**
   * Loads the whole content from the given file into the given output stream.
   * 
   * @param output
   *          is the output stream used for file creation. This parameter may not be null.
   * @param file
   *          is the file which shall be read. This parameter may be null.
   * 
   * @return true if the file content could be written to output stream successfully, false on error.
   * 
   * @see #loadFileContent(OutputStream, String)
   */
  public static boolean loadFileContent(OutputStream output, File file) {
    boolean success = false;

    // Null, missing, unreadable and directory arguments are rejected before any stream is opened,
    // and only a warning is logged.
    if (file != null && file.exists() && file.canRead() && file.isFile()) {
      FileInputStream stream = null;

      try {
        stream = new FileInputStream(file);
        byte[] buffer = new byte[DEFAULT_BUFFERSIZE];
        // The output stream is only written to and never closed here; the caller owns it. A copy
        // that fails partway leaves the bytes already written in the output.
        int bytesRead = stream.read(buffer);

        while (bytesRead != -1) {
          output.write(buffer, 0, bytesRead);
          bytesRead = stream.read(buffer);
        }

        success = true;
      } catch (IOException ex) {
        logger.severe("Failed to read the content from file " + file.getAbsolutePath() + ": " + ex);
      } finally {
        close(stream);
      }
    } else {
      logger.warning("Invalid function parameter or access restriction.");
    }

    return success;
  }

  /**
   * Loads the whole content from the given InputStream into the given output stream. The input stream will be closed
   * afterwards.
   * 
   * @param output
   *          is the output stream used for file creation. This parameter may not be null.
   * @param inputStream
   *          is the input stream which shall be read. This parameter is not allowed to be null.
   * 
   * @return true if the input stream content could be written to output stream successfully, false on error.
   * 
   * @see #loadFileContent(OutputStream, File)
   * @see #loadFileContent(OutputStream, String)
   */
  public static boolean loadContent(OutputStream output, InputStream inputStream) {
    boolean success = false;

    try {
      byte[] buffer = new byte[DEFAULT_BUFFERSIZE];
      int bytesRead = inputStream.read(buffer);

      while (bytesRead != -1) {
        output.write(buffer, 0, bytesRead);
        bytesRead = inputStream.read(buffer);
      }

      success = true;
    } catch (IOException ioexc) {
      logger.severe("Failed to load the content from input stream: " + ioexc);
    } finally {
      // Ownership of the input stream passes to this method, so it is closed on success and on
      // failure. The output stream stays open for the caller.
      close(inputStream);
    }

    return success;
  }

  /**
   * Loads the whole content from the given file as byte array.
   * 
   * @param pathToFile
   *          is the absolute path to the file to load. This parameter is not allowed to be null.
   * 
   * @return the file content as byte array if the file content could be read successfully, null on error or exception.
   */
  public static byte[] loadFileContent(String pathToFile) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The byte array is built only when the whole read succeeded, so a partial read yields null
    // and not a truncated array.
    return loadFileContent(baos, pathToFile) ? baos.toByteArray() : null;
  }

  /**
   * Loads the whole content from the given file as byte array.
   * 
   * @param file
   *          is the file to load. This parameter may be null.
   * 
   * @return the file content as byte array if the file content could be read successfully, null on error or exception.
   */
  public static byte[] loadFileContent(File file) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    return loadFileContent(baos, file) ? baos.toByteArray() : null;
  }

  /**
   * Saves the content of the specified byte array into the given file location.
   * 
   * @param pathToFile
   *          is the absolute path to the file which shall be created/overwritten. This parameter is not allowed to be
   *          null.
   * @param content
   *          is the file content which shall be saved.
   * @param overwrite
   *          defines whether or not to overwrite an already existing file.
   * 
   * @return true if the given file content could be written successfully, false on error.
   */
  public static boolean saveFileContent(String pathToFile, byte[] content, boolean overwrite) {
    return saveFileContent(new File(pathToFile), content, overwrite);
  }

  /**
   * Saves the content from given input stream into the given file location.
   * 
   * @param destinationFile
   *          is the file which shall be created/overwritten. The parent directory/directories must exist. This
   *          parameter is not allowed to be null.
   * @param input
   *          is the inputstream with the file content which shall be saved. This parameter is not allowed to be null.
   * 
   * @return true if the given file content could be written successfully, false on error.
   */
  public static boolean saveFileContent(File destinationFile, InputStream input) {
    boolean success = false;
    byte[] buffer = new byte[DEFAULT_BUFFERSIZE];
    int bytesRead = -1;
    FileOutputStream output = null;

    try {
      // FileOutputStream truncates an existing file, so the old content is fully replaced. The
      // caller keeps ownership of the input stream; it is not closed here.
      output = new FileOutputStream(destinationFile);
      bytesRead = input.read(buffer);

      while (bytesRead > 0) {
        output.write(buffer, 0, bytesRead);
        bytesRead = input.read(buffer);
      }

      output.flush();
      success = true;
    } catch (IOException iox) {
      logger.severe("Failed to save file content: " + iox);
    } finally {
      close(output);
    }

    return success;
  }

  /**
   * Saves the content of the specified byte array into the given file location. Missing parent directories will be
   * created.
   * 
   * @param destinationFile
   *          is the file which shall be created/overwritten. This parameter is not allowed to be null.
   * @param content
   *          is the file content which shall be saved.
   * @param overwrite
   *          defines whether or not to overwrite an already existing file.
   * 
   * @return true if the given file content could be written successfully or the existing file shall not be
   *         overwritten, false on error.
   */
  public static boolean saveFileContent(File destinationFile, byte[] content, boolean overwrite) {
    boolean success = false;
    FileOutputStream output = null;

    try {
      // Parent directories are created only when the file does not yet exist. If the file already
      // exists and overwrite is false, nothing is written and the result is still true.
      boolean fileExistant = destinationFile.exists();
      boolean fileCreated = false;

      if (!fileExistant) {
        if (destinationFile.getParentFile() != null && !destinationFile.getParentFile().exists()) {
          destinationFile.getParentFile().mkdirs();
        }

        fileCreated = destinationFile.createNewFile();
      }

      // A new file is always written. An existing file is written only when overwrite is set. An
      // empty array leaves an empty file.
      if ((fileExistant && overwrite) || fileCreated) {
        if (destinationFile.canWrite()) {
          output = new FileOutputStream(destinationFile);
          output.write(content);
          output.flush();
          success = true;
        } else {
          logger.severe("No write permission for file " + destinationFile.getAbsolutePath());
        }
      } else if (fileExistant && !overwrite) {
        logger.info("File already exists, will not overwrite.");
        success = true;
      } else {
        logger.severe("File " + destinationFile.getAbsolutePath() + " not created, cannot write content.");
      }
    } catch (IOException ex) {
      logger.severe("Failed to write the content to file " + destinationFile + ": " + ex);
    } finally {
      close(output);
    }

    return success;
  }

  /**
   * Deletes a file or directory (including its content) on the file system. If the directory is not empty and cannot
   * be deleted, false will be returned. If the file doesn't exist, true will be returned.
   * 
   * @param toDelete
   *          is the file or directory to delete including its content. This parameter is not allowed to be null.
   * 
   * @return true if the file or directory doesn't exist or on successful file deletion, false on error or if the
   *         directory is not empty.
   * 
   * @see #deleteDirectoryContent(File)
   */
  public static boolean delete(File toDelete) {
    boolean success = false;

    if (toDelete.exists()) {
      if (toDelete.isFile()) {
        success = toDelete.delete();
      } else {
        File[] files = toDelete.listFiles();

        if (files != null) {

          for (File file : files) {
            success = delete(file);
            if (!success) {
              break;
            }
          }
        }

        // The directory itself is deleted only if every child was deleted, it had no children, or
        // listFiles returned null. If a child fails, the loop stops, success stays false and the
        // directory is left with its remaining content.
        success = (success || (files == null || files.length == 0)) ? toDelete.delete() : false;
      }
    } else {
      success = true;
    }

    return success;
  }

  /**
   * Deletes the content of a directory (all sub-directories and files) on the file system. If the directory is not
   * empty and cannot be deleted, false will be returned. If the file does not exist, true will be returned.
   * 
   * @param directoryToDelete
   *          is the directory including its content to delete. This parameter is not allowed to be null.
   * 
   * @return true if the directory doesn't exist or on successful file deletion, false on error or if the directory is
   *         not empty.
   * 
   * @see #delete(File)
   */
  public static boolean deleteDirectoryContent(File directoryToDelete) {
    boolean success = false;

    if (directoryToDelete.exists()) {
      if (directoryToDelete.isDirectory()) {
        File[] files = directoryToDelete.listFiles();

        if (files != null && files.length > 0) {

          for (File file : files) {
            success = delete(file);
            if (!success) {
              break;
            }
          }
          // The loop is only entered with at least one child, so the length test never changes the
          // result here. The outcome is whatever the last attempted delete returned.
          success = success || files.length == 0;
        } else if (files != null) {
          success = true;
        }
      }
    } else {
      success = true;
    }

    return success;
  }

  /**
   * Gets all files from the given parent directory which match the search filename pattern. A simple regular
   * expression pattern is used to match the filenames. The search will include all sub-directories if the
   * includeSubdirectories flag is set to true.
   * 
   * @param parentDirectory
   *          is the directory in which the search will start.
   * @param filenameRegex
   *          is the simple filename pattern used for file filtering. See {@link #SimpleFilenameFilter}.
   * @param includeSubdirectories
   *          determines whether or not to recursively search in sub-directories.
   * @param excludeDirectoriesInResult
   *          determines whether or not to exclude a directory from the result - a filename pattern will not be applied
   *          to a directory. Only files with a matching pattern will be included if this flag is set to true.
   * 
   * @return all found files including the sub-directories if this option is enabled. If no files were found or on
   *         error, an empty list will be returned.
   */
  public static ArrayList<File> listFiles(File parentDirectory, String filenameRegex, boolean includeSubdirectories,
      boolean excludeDirectoriesInResult) {
    ArrayList<File> foundFiles = new ArrayList<File>();
    SimpleFilenameFilter filter = new SimpleFilenameFilter(filenameRegex, excludeDirectoriesInResult);

    listFiles(parentDirectory, filter, foundFiles, includeSubdirectories);

    return foundFiles;
  }

  /**
   * Gets all next-level-accept objects from the given parent directory.
   * 
   * @param parentDirectory
   *          is the directory in which the search will start. This parameter is not allowed to be null.
   * @param includeSubdirectories
   *          determines whether or not to recursively search in sub-directories.
   * @param excludeDirectoriesInResult
   *          determines whether or not to exclude directories in the result. Only files in the directory hierarchy
   *          will be included if this flag is set to true.
   * 
   * @return all found files including the sub-directories if this option is enabled. If no files were found or on
   *         error, an empty list will be returned.
   */
  public static ArrayList<File> listFiles(File parentDirectory, boolean includeSubdirectories,
      boolean excludeDirectoriesInResult) {
    ArrayList<File> foundFiles = new ArrayList<File>();

    listFiles(parentDirectory, foundFiles, includeSubdirectories, excludeDirectoriesInResult);

    return foundFiles;
  }

  /**
   * Gets all directories from the next level of the given parent directory.
   * 
   * @param parentDirectory
   *          is the directory in which the files will be searched. This parameter is not allowed to be null.
   * @param includeSubdirectories
   *          determines whether or not to get the directories recursively from the subdirectories.
   * 
   * @return the directories on the next level as ArrayList. These files are the next-level directories.
   */
  public static ArrayList<File> listDirectories(File parentDirectory, boolean includeSubdirectories) {
    ArrayList<File> foundDirectories = new ArrayList<File>();
    DirectoryFilter filter = new DirectoryFilter(true);

    File[] directories = parentDirectory.listFiles(filter);

    if (directories != null) {

      // Traversal is depth first. Each directory is added before the directories below it, e.g.
      // "a", "a/b", "a/b/c", then "d".
      for (File dir : directories) {
        foundDirectories.add(dir);

        if (includeSubdirectories) {
          listDirectories(foundDirectories, dir, includeSubdirectories, filter);
        }
      }
    }

    return foundDirectories;
  }

  /**
   * Gets the directories on the next level of the parent directory.
   * 
   * @param foundDirectories
   *          is the array to which the directories will be added. This parameter is not allowed to be null.
   * @param parentDirectory
   *          is the directory in which the files will be searched. This parameter is not allowed to be null.
   * @param includeSubdirectories
   *          determines whether or not to get the directories recursively from the subdirectories.
   * @param filter
   *          is used to filter only directories and leave out any files.
   * 
   * @see #listDirectories(File, boolean)
   */
  private static void listDirectories(ArrayList<File> foundDirectories, File parentDirectory,
      boolean includeSubdirectories, DirectoryFilter filter) {
    File[] directories = parentDirectory.listFiles(filter);

    if (directories != null) {

      for (File dir : directories) {
        foundDirectories.add(dir);

        if (includeSubdirectories) {
          listDirectories(foundDirectories, dir, includeSubdirectories, filter);
        }
      }

    }
  }

  /**
   * Zips the content of the given directory by storing the complete file hierarchy in the zip file.
   * 
   * @param sourceDirectory
   *          is the directory which content shall be zipped. This parameter is not allowed to be null.
   * @param destinationFile
   *          is the zip file in which the directory content will be stored. This parameter is not allowed to be null.
   * 
   * @return true if the directory containing all files has been zipped successfully, false on error.
   */
  public static boolean zip(File sourceDirectory, File destinationFile) {
    boolean success = false;
    ZipOutputStream zipOutputStream = null;

    try {
      // Missing parent directories of the archive are created first. An existing archive is
      // truncated when the stream is opened.
      if (!destinationFile.exists()) {
        createNewFile(destinationFile, true);
      }

      zipOutputStream = new ZipOutputStream(new FileOutputStream(destinationFile));
      // The absolute source path plus one character for the separator is cut from every file path,
      // which makes the entry names relative. For "/tmp/src" the length is 8, so 9 characters are
      // cut and "/tmp/src/a/b.txt" becomes the entry "a/b.txt".
      zipFiles(sourceDirectory, zipOutputStream, sourceDirectory.getAbsolutePath().length() + 1);
      zipOutputStream.flush();
      success = true;
    } catch (IOException iox) {
      logger.severe("Failed to zip directory: " + iox);
    } finally {
      close(zipOutputStream);
    }

    return success;
  }

  /**
   * Zips the whole directory content recursively into the given zip stream.
   * 
   * @param sourceDirectory
   *          is the directory which content shall be zipped. This parameter is not allowed to be null.
   * @param zipStream
   *          is the output stream for the zip file. This parameter is not allowed to be null.
   * @param basePathLength
   *          is the number of characters which will be removed from the absolute pathname to get the relative file path
   *          for the zip entry.
   * 
   * @throws IOException
   *           is thrown if the zip operation fails.
   */
  private static void zipFiles(File sourceDirectory, ZipOutputStream zipStream, int basePathLength) throws IOException {
    File[] files = sourceDirectory.listFiles();

    if (files == null) {
      throw new IOException("Failed to list directory " + sourceDirectory.getAbsolutePath());
    }

    // Only regular files produce entries, so empty directories are not stored in the archive.
    // Subdirectories are passed the same basePathLength, so their entries keep paths relative to
    // the top source directory.
    for (File file : files) {

      if (file.isDirectory()) {
        zipFiles(file, zipStream, basePathLength);
      } else {
        String pathToFile = file.getAbsolutePath().substring(basePathLength);
        ZipEntry zipEntry = new ZipEntry(pathToFile);
        zipStream.putNextEntry(zipEntry);
        if (!copyContent(file, zipStream)) {
          throw new IOException("Failed to zip file " + file.getAbsolutePath());
        }
      }
    }
  }

  /**
   * Copies the source file to the destination file and overwrites the destination file if it exists already.
   * 
   * @param source
   *          is the file which shall be copied.
   * @param destination
   *          is the file into which the content will be copied.
   * 
   * @return true if the destination file could be written, false on error.
   */
  public static boolean copyFile(File source, File destination) {
    boolean success = false;
    FileOutputStream out = null;

    try {
      // Creating the destination first also creates its missing parent directories; an existing
      // destination is truncated by the stream.
      if (!destination.exists()) {
        createNewFile(destination, true);
      }

      out = new FileOutputStream(destination);
      success = copyContent(source, out);
    } catch (IOException iox) {
      logger.severe("Failed to copy file: " + iox);
    } finally {
      close(out);
    }

    // A failed copy leaves no truncated destination behind.
    if (!success && out != null) {
      destination.delete();
    }

    return success;
  }

  /**
   * Copies the whole content from the given file into the given output stream.
   * 
   * @param toCopy
   *          is the file which content shall be copied. This parameter may be null.
   * @param output
   *          is the output stream used for file creation. This parameter may not be null.
   * 
   * @return true if the file content could be written to output stream successfully, false on error.
   */
  private static boolean copyContent(File toCopy, OutputStream output) {
    boolean success = false;

    if (toCopy != null && toCopy.exists() && toCopy.canRead() && toCopy.isFile()) {
      FileInputStream stream = null;

      try {
        stream = new FileInputStream(toCopy);
        byte[] buffer = new byte[DEFAULT_BUFFERSIZE];
        int bytesRead = stream.read(buffer);

        while (bytesRead != -1) {
          output.write(buffer, 0, bytesRead);
          bytesRead = stream.read(buffer);
        }

        success = true;
      } catch (IOException ex) {
        logger.severe("Failed to read the content from file " + toCopy.getAbsolutePath() + ": " + ex);
      } finally {
        close(stream);
      }
    } else {
      logger.warning("Invalid function parameter or access restriction.");
    }

    return success;
  }

  /**
   * Extracts the content of a zip file into the given directory. If a sub-directory does not exist, it will be
   * created. A listener can be given if a progress should be observed.
   * 
   * @param sourceFile
   *          is the zip file which content shall be extracted into the specified directory. This parameter may be null.
   * @param pathForUnzip
   *          is the absolute path to the directory in which the files will be extracted. If the given directory does
   *          not exist, a new directory will be created.
   * @param progressListener
   *          is the listener to observe the unzip progress. This parameter may be null.
   * 
   * @return true if the zip file could be unzipped into the destination directory, false on error.
   */
  public static boolean unzip(File sourceFile, String pathForUnzip, SimpleProgressListener progressListener) {
    boolean success = false;

    if (sourceFile != null) {

      ZipFile zipFile = null;

      try {
        zipFile = new ZipFile(sourceFile);
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        int numberOfEntries = 0;
        int extractedEntries = 0;
        boolean allWritten = true;

        if (progressListener != null) {
          // The entry count is only needed for the percentage, so it is read only when a listener
          // is present.
          numberOfEntries = zipFile.size();
        }

        // This base is used only for the confinement check. File drops the trailing separator, so
        // it denotes the same directory as pathForUnzip.
        File baseDirectory = new File(pathForUnzip + File.separatorChar);

        while (zipEntries.hasMoreElements()) {
          ZipEntry zipEntry = zipEntries.nextElement();
          String destinationPath = pathForUnzip + File.separatorChar + zipEntry.getName();

          // This check runs before the directory test, so directory and file entries are both
          // confined to the destination. An entry named "../x" resolves to the parent of the
          // destination and is skipped. Skipped entries still count towards the progress below.
          if (!isInsideDirectory(baseDirectory, new File(destinationPath))) {
            logger.warning("Skipping zip entry outside of the destination directory: " + zipEntry.getName());
          } else if (zipEntry.isDirectory()) {
            createDirectory(destinationPath);
          } else {
            File destinationFile = new File(destinationPath);
            // Missing parent directories of the entry are created first, and any existing file at
            // this path is replaced by an empty one before the content is written.
            createNewFile(destinationFile, true);
            InputStream input = null;

            try {
              input = zipFile.getInputStream(zipEntry);
              // This method does not close the input stream, so it is closed in the finally block
              // below, even when writing fails.
              allWritten &= saveFileContent(destinationFile, input);
            } finally {
              close(input);
            }
          }

          if (progressListener != null) {
            extractedEntries++;
            progressListener.postProgress(MathUtil.getProgressPercentage(numberOfEntries, extractedEntries));
          }
        }

        // Success means every entry was visited and every file written. A skipped entry only shows
        // up in the log and does not turn the result into false.
        success = allWritten;
      } catch (ZipException ex) {
        logger.severe("Failed to unzip file " + sourceFile.getAbsolutePath() + " :" + ex);
      } catch (IOException ex) {
        logger.severe("Failed to unzip file " + sourceFile.getAbsolutePath() + " :" + ex);
      } finally {
        close(zipFile);
      }
    }

    return success;
  }

  /**
   * Peeks the first entry in a zip file and returns its top directory name.
   * 
   * @param sourceFile
   *          is the zip file which content shall be peeked for the first directory. This parameter may be null.
   * @param mayHaveSubdirectories
   *          is not evaluated.
   * 
   * @return the top parent directory name of the first entry found in the zip file. If no entry could be read, null
   *         will be returned.
   */
  public static String peekFirstDirectoryInZip(File sourceFile, boolean mayHaveSubdirectories) {
    String firstDirectory = null;

    if (sourceFile != null) {

      ZipFile zipFile = null;

      try {
        zipFile = new ZipFile(sourceFile);
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

        if (zipEntries.hasMoreElements()) {
          ZipEntry zipEntry = zipEntries.nextElement();
          // A name without a parent is returned unchanged, so "a/b/c.txt" gives "a" and a
          // top-level entry "c.txt" gives "c.txt". Only the first entry is examined.
          firstDirectory = getTopParentDirectory(new File(zipEntry.getName()));
        }
      } catch (ZipException ex) {
        logger.severe("Failed to unzip file " + sourceFile.getAbsolutePath() + " :" + ex);
      } catch (IOException ex) {
        logger.severe("Failed to unzip file " + sourceFile.getAbsolutePath() + " :" + ex);
      } finally {
        close(zipFile);
      }
    }

    return firstDirectory;
  }

  /**
   * Gets the top parent directory (the directory without a parent) from the given initial directory.
   * 
   * @param file
   *          is the directory to examine. This parameter may be null.
   * 
   * @return the top parent directory (parent == null) from the given directory or the specified directory if no parent
   *         has been found. If the given parameter is null, null will be returned.
   */
  public static String getTopParentDirectory(File file) {
    String topDirectory = null;

    if (file != null) {
      // Recursion climbs the parent chain until a path has no parent, then returns that path's
      // name.
      if (file.getParentFile() == null) {
        topDirectory = file.getName();
      } else {
        topDirectory = getTopParentDirectory(file.getParentFile());
      }
    }

    return topDirectory;
  }

  /**
   * Extracts the content of a zip file into the given directory. If a sub-directory does not exist, it will be
   * created.
   * 
   * @param sourceFile
   *          is the zip file which content shall be extracted into the specified directory. This parameter may be null.
   * @param pathForUnzip
   *          is the absolute path to the directory in which the files will be extracted. If the given directory does
   *          not exist, a new directory will be created.
   * 
   * @return true if the zip file could be unzipped into the destination directory, false on error.
   * 
   * @see #unzip(File, String, SimpleProgressListener)
   */
  public static boolean unzip(File sourceFile, String pathForUnzip) {
    return unzip(sourceFile, pathForUnzip, null);
  }

  /**
   * Checks whether the given file is located inside the given base directory.
   * 
   * @param baseDirectory
   *          is the base directory. This parameter is not allowed to be null.
   * @param file
   *          is the file to check. This parameter is not allowed to be null.
   * 
   * @return true if the file is the base directory or located below it, false otherwise.
   * 
   * @throws IOException
   *           is thrown if a canonical path cannot be determined.
   */
  private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
    String basePath = baseDirectory.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    // Both paths are canonical, so "..", "." and symbolic links are already resolved before
    // comparing. The separator is appended to the base so that a sibling sharing the prefix is not
    // taken as inside. With base "/data/out", "/data/out2/x" does not start with "/data/out/" and
    // is rejected, while "/data/out/a/x" is accepted. The base itself is accepted through the
    // equals test.
    return filePath.equals(basePath) || filePath.startsWith(basePrefix);
  }

  /**
   * Extracts the content of a zip file into the given directory. If a sub-directory does not exist, it will be
   * created. The names of the extracted files can be URL-decoded (UTF-8) if the file entries are encoded that way.
   * 
   * @param sourceFile
   *          is the zip file which content shall be extracted into the specified directory. This parameter may be null.
   * @param pathForUnzip
   *          is the absolute path to the directory in which the files will be extracted. If the given directory does
   *          not exist, a new directory will be created.
   * @param decodeFromAsciiUrl
   *          defines whether or not to URL-decode the names of the extracted files.
   * 
   * @return true if the zip file could be unzipped into the destination directory, false on error.
   */
  public static boolean unzip(File sourceFile, String pathForUnzip, boolean decodeFromAsciiUrl) {
    boolean success = false;

    if (sourceFile != null) {
      ZipFile zipFile = null;

      try {
        zipFile = new ZipFile(sourceFile);
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        File baseDirectory = new File(pathForUnzip + File.separatorChar);
        boolean allWritten = true;

        while (zipEntries.hasMoreElements()) {
          ZipEntry zipEntry = zipEntries.nextElement();
          String destinationPath = pathForUnzip + File.separatorChar + zipEntry.getName();

          if (zipEntry.isDirectory()) {
            // Directory entries are checked here, while file entries are checked further down once
            // their name has been decoded.
            if (isInsideDirectory(baseDirectory, new File(destinationPath))) {
              createDirectory(destinationPath);
            } else {
              logger.warning("Skipping zip entry outside of the destination directory: " + zipEntry.getName());
            }
          } else {
            File destinationFile = new File(destinationPath);
            if (decodeFromAsciiUrl) {
              // Only the last name component is decoded; parent directory names from the entry are
              // kept as they are. URLDecoder turns "%20" and "+" into a space, so "a%20b.txt" and
              // "a+b.txt" both become "a b.txt". A malformed escape such as "%zz" throws
              // IllegalArgumentException, which is not caught here.
              String filename = URLDecoder.decode(destinationFile.getName(), "UTF8");
              destinationFile = new File(destinationFile.getParentFile(), filename);
            }
            // The check runs after URL-decoding so the final decoded name is what gets confined.
            // An encoded name can decode into a path step that was not visible in the raw entry
            // name.
            if (!isInsideDirectory(baseDirectory, destinationFile)) {
              logger.warning("Skipping zip entry outside of the destination directory: " + zipEntry.getName());
              continue;
            }
            createNewFile(destinationFile, true);
            InputStream input = null;

            try {
              input = zipFile.getInputStream(zipEntry);
              allWritten &= saveFileContent(destinationFile, input);
            } finally {
              close(input);
            }
          }
        }

        success = allWritten;
      } catch (ZipException ex) {
        logger.severe("Failed to unzip file " + sourceFile.getAbsolutePath() + " :" + ex);
      } catch (IOException ex) {
        logger.severe("Failed to unzip file " + sourceFile.getAbsolutePath() + " :" + ex);
      } finally {

        // The zip file is closed even when extraction fails, and a failure to close is only
        // logged.
        if (zipFile != null) {
          try {
            zipFile.close();
          } catch (IOException ioexc) {
            logger.warning("Failed to close zip file " + zipFile + " :" + ioexc);
          }
        }
      }
    }

    return success;
  }

  /**
   * Gets all next-level-accept objects from the given parent directory and adds it to an arraylist including all
   * sub-directories if the includeSubdirectories flag is set to true.
   * 
   * @param parentDirectory
   *          is the directory in which the files will be searched. This parameter is not allowed to be null.
   * @param filter
   *          is the filter used to include specific containing files in the search.
   * @param foundFiles
   *          is the arraylist in which the found items will be included. This parameter is not allowed to be null.
   * @param includeSubdirectories
   *          determines whether or not to recursively search in sub-directories.
   * 
   * @see #listFiles(File, boolean, boolean)
   * @see #listFiles(File, String, boolean, boolean)
   */
  private static void listFiles(File parentDirectory, SimpleFilenameFilter filter, ArrayList<File> foundFiles,
      boolean includeSubdirectories) {
    // The filter decides only what is collected at this level. The recursion below descends into
    // every subdirectory whether or not its name matches the pattern.
    File[] matchingFiles = parentDirectory.listFiles(filter);

    if (matchingFiles != null) {
      foundFiles.addAll(Arrays.asList(matchingFiles));
    }

    if (includeSubdirectories) {
      // A separate directory filter is needed because the filename filter may exclude directories
      // or reject their names.
      File[] subDirectories = parentDirectory.listFiles(new DirectoryFilter(true));

      if (subDirectories != null) {

        for (File subDirectory : subDirectories) {
          listFiles(subDirectory, filter, foundFiles, includeSubdirectories);
        }
      }
    }
  }

  /**
   * Gets all next-level-accept objects from the given parent directory and adds it to an arraylist including all
   * sub-directories if the includeSubdirectories flag is set to true.
   * 
   * @param parentDirectory
   *          is the directory in which the files will be searched.
   * @param foundFiles
   *          is the arraylist in which the found items will be included.
   * @param includeSubdirectories
   *          determines whether or not to recursively search in sub-directories.
   * @param excludeDirectoriesInResult
   *          determines whether or not to exclude directories in the result. Only files in the directory hierarchy will
   *          be included if this flag is set to true.
   */
  private static void listFiles(File parentDirectory, ArrayList<File> foundFiles, boolean includeSubdirectories,
      boolean excludeDirectoriesInResult) {

    File[] files = parentDirectory.listFiles();

    if (files != null) {

      for (File foundFile : files) {

        if (foundFile.isFile()) {
          foundFiles.add(foundFile);
        } else {
          // Directories are added before their content, so a parent always precedes its children
          // in the result list.
          if (!excludeDirectoriesInResult) {
            foundFiles.add(foundFile);
          }

          // Recursion only follows entries that are not regular files, so the whole hierarchy is
          // flattened into the one shared list.
          if (includeSubdirectories) {
            listFiles(foundFile, foundFiles, includeSubdirectories, excludeDirectoriesInResult);
          }
        }
      }
    }
  }

  /**
   * Gets the extension of the given file.
   * 
   * @param file
   *          is the file to examine. This parameter may be null.
   * 
   * @return the filename extension or null if no extension has been found or an error occured.
   */
  public static String getExtension(File file) {
    String extension = null;

    if (file != null) {
      String filename = file.getName();

      if (filename != null) {
        int filenameLength = filename.length();
        int extensionIndex = filename.lastIndexOf(FILE_EXTENSION_SEPARATOR);

        // The text after the last dot is returned. "archive.tar.gz" gives "gz", ".profile" gives
        // "profile", "file." gives an empty string, and "README" has no dot and gives null.
        if (extensionIndex >= 0 && extensionIndex < filenameLength) {
          extension = filename.substring(extensionIndex + 1);
        } else {
          logger.info("Failed to get extension from filename '" + filename + "': invalid extension length found.");
        }
      } else {
        logger.info("Failed to get extension from filename: filename is null.");
      }
    } else {
      logger.info("Failed to get extension from filename: file is null.");
    }

    return extension;
  }

  /**
   * Test main.
   * 
   * @param args
   *          not used.
   */
  public static void main(String... args) {
    try {
      byte[] taxonBytes = FileUtil.loadFileContent("D:\\HIGHERTAXA.csv");
      File outputFile = new File("D:\\HIGHERTAXA.zip");
      outputFile.createNewFile();
      GZIPOutputStream os = new GZIPOutputStream(new FileOutputStream(outputFile));
      os.write(taxonBytes);
      os.flush();
      os.close();
    } catch (Throwable thr) {
      System.out.println(thr);
    }
  }
}
