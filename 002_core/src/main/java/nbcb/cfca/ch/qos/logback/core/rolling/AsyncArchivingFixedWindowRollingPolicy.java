package nbcb.cfca.ch.qos.logback.core.rolling;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nbcb.cfca.ch.qos.logback.core.rolling.helper.CompressionMode;
import nbcb.cfca.ch.qos.logback.core.rolling.helper.DateTokenConverter;
import nbcb.cfca.ch.qos.logback.core.rolling.helper.FileFilterUtil;
import nbcb.cfca.ch.qos.logback.core.rolling.helper.FileNamePattern;
import nbcb.cfca.ch.qos.logback.core.rolling.helper.RenameUtil;

/**
 * Rolling policy that keeps a fixed window of archived files. On rollover the
 * active file is renamed to a name of the form prefix.{index}.{date}.suffix,
 * where the index keeps increasing. When compression is configured ("zip" or
 * "gz"), the active file is first renamed to a temporary file and then
 * compressed asynchronously through a future. The oldest archives are deleted
 * so that at most "maxHistory" archives are kept.
 * <p>
 * On start, the index is resumed from the highest index found among the
 * existing archives in the log folder.</p>
 */
public class AsyncArchivingFixedWindowRollingPolicy extends RollingPolicyBase {
    private static final String FNP_NOT_SET =
            "The \"FileNamePattern\" property must be set before using AsyncArchivingFixedWindowRollingPolicy. ";

    private static final String PRUDENT_MODE_UNSUPPORTED =
            "See also http://logback.qos.ch/codes.html#tbr_fnp_prudent_unsupported";

    private static final String SEE_PARENT_FN_NOT_SET = "Please refer to http://logback.qos.ch/codes.html#fwrp_parentFileName_not_set";

    private static final String SEE_FNP_NOT_SET = "See also http://logback.qos.ch/codes.html#tbr_fnp_not_set";

    private final RenameUtil renameUtil = new RenameUtil();
    private AsyncArchivingFixedWindowCompressor compressor;

    private FileNamePattern fileNamePatternWithoutCompSuffix;
    /**
     * Keyed by archive file name without directories or compression suffix. An entry stays until
     * its temp file is removed or stop() runs. MAX_WINDOW_SIZE is static, so it is already 2000
     * when this instance field is built.
     */
    private final Map<String, CompressingTask> nameAndFutureMap = new ConcurrentHashMap<String, CompressingTask>(MAX_WINDOW_SIZE);
    /**
     * start() reads the cap through getMaxWindowSize(), which subclasses may override.
     */
    private static int MAX_WINDOW_SIZE = 2000;
    private static final int DEFAULT_WINDOW_SIZE = 20;
    /**
     * It's the maximum number of archived files to keep.
     */
    private int maxHistory = DEFAULT_WINDOW_SIZE;

    /**
     * Holds the last index used. rollover() increments it before use, so with no archives the
     * first one gets index 1.
     */
    private final AtomicLong fileIndex = new AtomicLong(0);
    private String fileNamePathPrefix;  // such as {user.dir}/logs
    private String fileNamePathSuffix;  // such as .zip or .log
    private Pattern datePattern;        // such as %d{yyyyMMddHHmmss}

    /**
     * Order matters here. The pattern without the compression suffix must exist before the prefix,
     * date pattern and suffix are derived. The prefix must exist before indexes are read from
     * disk. Every failed check throws and leaves the policy unstarted.
     */
    public void start() {
        renameUtil.setContext(context);
        if (fileNamePatternStr != null) {
            fileNamePattern = new FileNamePattern(fileNamePatternStr, context);
            determineCompressionMode();
        } else {
            addError(FNP_NOT_SET);
            addError(SEE_FNP_NOT_SET);
            throw new IllegalStateException(FNP_NOT_SET + SEE_FNP_NOT_SET);
        }

        if (isParentPrudent()) {
            addError("Prudent mode is not supported with AsyncArchivingFixedWindowRollingPolicy.");
            addError(PRUDENT_MODE_UNSUPPORTED);
            throw new IllegalStateException("Prudent mode is not supported.");
        }

        if (getParentsRawFileProperty() == null) {
            addError("The File name property must be set before using this rolling policy.");
            addError(SEE_PARENT_FN_NOT_SET);
            throw new IllegalStateException("The \"File\" option must be set.");
        }

        // Zero is replaced as well, not only negative values.
        if (maxHistory <= 0) {
            addWarn("MaxHistory (" + maxHistory + ") cannot be set to negative , " +
                    "setting 'maxHistory' with value [" + DEFAULT_WINDOW_SIZE + "] instead.");
            maxHistory = DEFAULT_WINDOW_SIZE;
        }

        final int maxWindowSize = getMaxWindowSize();
        // Values above the cap are clamped: 5000 becomes 2000 with the default cap.
        if (maxHistory > maxWindowSize) {
            addWarn("Large history sizes are not allowed.");
            maxHistory = maxWindowSize;
            addWarn("MaxHistory reduced to " + maxWindowSize);
        }

        final DateTokenConverter<Object> itc = fileNamePattern.getPrimaryDateTokenConverter();
        if (itc == null) {
            throw new IllegalStateException("FileNamePattern [" + fileNamePattern.getPattern() +
                    "] does not contain a valid DateToken");
        }

        // The zip entry name comes from the pattern's last path segment, so entries carry no
        // directories.
        if (compressionMode == CompressionMode.ZIP) {
            String zipEntryFileNamePatternStr = transformFileNamePatternWithDate();
            zipEntryFileNamePattern = new FileNamePattern(zipEntryFileNamePatternStr, context);
        }

        compressor = new AsyncArchivingFixedWindowCompressor(compressionMode);
        compressor.setContext(context);

        fileNamePatternWithoutCompSuffix = new FileNamePattern(AsyncArchivingFixedWindowCompressor.computeFileNameStrWithoutCompSuffix(fileNamePatternStr,
                compressionMode), context);

        addInfo("Will use the pattern " + "'index" + "'+" + fileNamePatternWithoutCompSuffix +
                " for the active file");

        // Build prefix and suffix of fileNamePattern ( the rollback file ) that is used to parse filename only
        buildPrefixAndSuffixOfRollbackFilePath();
        // Get fileIndex of last rollback file ( if it has )
        initializeFileIndex();

        super.start();
    }

    /**
     * Build prefixes and suffix of the rolling file names
     */
    private void buildPrefixAndSuffixOfRollbackFilePath() {
        // Build prefix of fileNamePattern
        buildPrefixOfRollbackFilePath();

        // Get datePattern
        datePattern = extractDatePattern();

        // Build suffix of fileNamePattern
        buildSuffixOfRollbackFilePath();
    }

    /**
     * ".%d" is preferred so the separating dot is left out: "logs/app.%d{yyyyMMdd}.log.gz" gives
     * "logs/app".
     */
    private void buildPrefixOfRollbackFilePath() {
        // Extract prefix of fileNamePattern
        int endPos = fileNamePatternStr.indexOf(".%d");
        if (-1 == endPos) {
            endPos = fileNamePatternStr.indexOf("%d");
        }
        if (-1 == endPos) {
            addError("fileNamePatternStr [" + fileNamePatternStr + "] " +
                    "does not contain '%d' token");
            throw new IllegalStateException("fileNamePatternStr [" + fileNamePatternStr + "] " +
                    "does not contain '%d' token");
        }
        fileNamePathPrefix = fileNamePatternStr.substring(0, endPos);
    }

    private Pattern extractDatePattern() {
        // Extract datePattern of fileNamePattern
        int startPos = fileNamePatternStr.indexOf("%d");
        if (-1 == startPos) {
            addError("fileNamePatternStr [" + fileNamePatternStr + "] " +
                    "does not contain '%d' token");
            throw new IllegalStateException("fileNamePatternStr [" + fileNamePatternStr + "] " +
                    "does not contain '%d' token");
        }

        String sregex = fileNamePatternWithoutCompSuffix.toRegex();
        int end = sregex.lastIndexOf('}');
        if (-1 == end) {
            addError("Regex of fileNamePattern [" + sregex + "] " +
                    "does not end with '}' token");
            throw new IllegalStateException("Regex of fileNamePattern [" + sregex + "] " +
                    "does not end with '}' token");
        }

        // startPos is an offset in the raw pattern but is used to cut the regex, so the text
        // before %d must have the same length in both. The slice ends at the last '}' of the whole
        // regex.
        String sDatePattern = sregex.substring(startPos, end + 1);
        return Pattern.compile(sDatePattern);
    }

    private void buildSuffixOfRollbackFilePath() {
        // Extract suffix of fileNamePattern
        if (datePattern == null) {
            addError("Null datePattern forbidden");
            throw new IllegalArgumentException("Null datePattern forbidden");
        }

        String fileNameWithoutCompSuffix = fileNamePatternWithoutCompSuffix.convert(new Date());
        Matcher matcher = datePattern.matcher(fileNameWithoutCompSuffix);
        if (matcher.find()) {
            // One character after the date, the separator, is skipped: for "app.<date>.log" the
            // suffix is "log". If the pattern ends with the date, there is no such character and
            // substring throws.
            int suffixStart = matcher.start() + matcher.group().length();
            fileNamePathSuffix = fileNameWithoutCompSuffix.substring(suffixStart + 1);
        } else {
            addError("fileNamePatternStr [" + fileNamePatternStr + "] does not match ["
                    + datePattern + "] pattern");
            throw new IllegalStateException("fileNamePatternStr [" + fileNamePatternStr + "]"
                    + " does not match pattern[" + datePattern + "] in config file");
        }
    }

    private void initializeFileIndex() {
        // Get filenames in log folder
        File parentDir = (new File(fileNamePatternStr)).getParentFile();
        File[] matchingFileArray = filesInFolderMatchingCompressionMode(parentDir, compressionMode);
        // Set maximum index to member variable fileIndex
        fileIndex.set(findHighestIndex(matchingFileArray));
    }


    /**
     * Return the maximum window size for the rolling policy.
     *
     * @return the maximum window size.
     */
    protected int getMaxWindowSize() {
        return MAX_WINDOW_SIZE;
    }

    private String transformFileNamePatternWithDate() {
        final String slashified = FileFilterUtil.slashify(fileNamePatternStr);
        return FileFilterUtil.afterLastSlash(slashified);
    }

    public void rollover() throws RolloverFailure {
        File parentDir = (new File(fileNamePatternStr)).getParentFile();
        File[] matchingFileArray = filesInFolderMatchingCompressionMode(parentDir, compressionMode);
        ascendingSortByTailIndex(matchingFileArray);
        // The +1 leaves room for the archive about to be made: with maxHistory 20 and 25 matches,
        // the 6 lowest indexes are deleted and 19 remain. For NONE, every regular file in the
        // folder except the active file is counted.
        int overflow = matchingFileArray.length - maxHistory + 1;
        for (File smallestFile : matchingFileArray) {
            if (overflow > 0) {
                deleteMaybeCompressingFile(smallestFile);
                overflow--;
            } else {
                break;
            }
        }

        Date now = new Date();
        final long highest = this.increaseFileIndex();
        // Remove an existing archive that already carries the new index
        deleteFileByIndex(highest, matchingFileArray);
        // Build the name of the archive for the current raw file
        final String timeBasedFileAppendIndex = buildFileNameWithIndex(now, highest);

        // move the active file
        switch (compressionMode) {
            case NONE:
                // Calls buildFileNameWithIndex again with the same now and index, so the name
                // equals timeBasedFileAppendIndex.
                renameUtil.rename(getActiveFileName(), buildFileNameWithIndex(now, highest));
                break;
            case GZ:
                renameRawAndAsyncCompress(timeBasedFileAppendIndex, null);
                break;
            case ZIP:
                // The entry name uses the same instant as the archive name.
                renameRawAndAsyncCompress(timeBasedFileAppendIndex, zipEntryFileNamePattern.convert(now));
                break;
            default:
                addError("CompressionMode only support 'zip', 'gz', 'none', but now '" +
                        compressionMode + "'");
                throw new IllegalArgumentException("CompressionMode only support 'zip', 'gz', " +
                        "'none', but now '" + compressionMode + "'");
        }
    }

    /**
     * Increase and return fileIndex's value
     *
     * @return the increased file index
     */
    private long increaseFileIndex() {
        return fileIndex.incrementAndGet();
    }

    /**
     * Generate rolling files with the given index.
     *
     * @param now       date used to fill in the date part of the file name
     * @param cycleSize index of the rolling file
     * @return indexed file abstract pathname
     */
    String buildFileNameWithIndex(Date now, long cycleSize) {
        // Check if datePattern is valid
        if (datePattern == null) {
            addError("Null datePattern forbidden");
            throw new IllegalArgumentException("Null datePattern forbidden");
        }

        // Insert '.' between components of the rollover file path
        String fileNameWithoutCompSuffix = fileNamePatternWithoutCompSuffix.convert(now);
        // Use pattern to extract date part
        Matcher datePatternMatcher = datePattern.matcher(fileNameWithoutCompSuffix);
        // %019d pads the index to 19 digits, the width of Long.MAX_VALUE, so names sort as text in
        // index order. Prefix "logs/app", index 3 and suffix "log" give
        // "logs/app.0000000000000000003.<date>.log".
        if (datePatternMatcher.find()) {
            // Format rollover_path as prefix.index.date.suffix
            final String result = String.format("%s.%019d.%s.%s",
                    fileNamePathPrefix, cycleSize,
                    datePatternMatcher.group(), fileNamePathSuffix);
            return result;
        } else {
            addError("fileNameWithoutCompSuffix [" + fileNamePatternStr + "]"
                    + " can not match '" + datePatternMatcher);
            throw new IllegalStateException("fileNameWithoutCompSuffix " +
                    "[" + fileNamePatternStr + "] can not match '" + datePatternMatcher);
        }
    }

    /**
     * Delete file by given index and matchingFileArray
     *
     * @param cycleSize         rolling file index
     * @param matchingFileArray all rolling files
     */
    private void deleteFileByIndex(long cycleSize, File... matchingFileArray) {
        // Stops at the first match, so at most one archive per index is removed.
        for (File file : matchingFileArray) {
            long tailIndex = extractFileIndex(file);
            if (cycleSize == tailIndex) {
                deleteMaybeCompressingFile(file);
                break;
            }
        }
    }

    /**
     * Find the rolling file has highest index
     *
     * @param matchingFileArray list of rolling files
     * @return maximum index of the rolling files
     */
    private long findHighestIndex(File... matchingFileArray) {
        long max = Long.MIN_VALUE;
        for (File file : matchingFileArray) {
            final long fileIndex = this.extractFileIndex(file);
            if (max < fileIndex) {
                max = fileIndex;
            }
        }
        // With no files, max is still MIN_VALUE. MAX_VALUE is also reset so the next increment
        // cannot wrap to a negative index.
        if (max == Long.MIN_VALUE || max == Long.MAX_VALUE) {
            max = 0;
        }
        return max;
    }

    /**
     * Return the index of the rolling file as a long
     * <p>
     * Log files follow the pattern of fileName.{index}.%d.extensionName
     * for example: test1.0000000000000000003.Dec23.log
     * The method extracts and returns the index as a Long (3 in the above
     * example)
     *
     * @param file rolling file
     * @return the rolling file index as a long
     */
    private long extractFileIndex(File file) {
        if (file == null) {
            addError("Null file forbidden");
            throw new IllegalArgumentException("Null file forbidden");
        }

        // Every failure below is logged and returns 0, so a name that cannot be parsed counts as
        // index 0.
        long index = 0;
        String fileName = file.getName();
        String fileNamePrefix = FileFilterUtil.afterLastSlash(fileNamePathPrefix);

        int fileNamePrefixStartPos = fileName.indexOf(fileNamePrefix);
        if (-1 == fileNamePrefixStartPos) {
            addError("Can not find preifx[" + fileNamePrefix + "] in '" + fileName + "'.");
        } else {
            // The index is the text between the first two dots after the prefix. The prefix is
            // located by its first occurrence in the name.
            int beginIndex = fileName.indexOf(".", fileNamePrefixStartPos + fileNamePrefix.length());
            int endIndex = fileName.indexOf(".", beginIndex + 1);
            String sFileIndex = "";
            try {
                sFileIndex = fileName.substring(beginIndex + 1, endIndex);
                index = Long.parseLong(sFileIndex, 10);
            } catch (NumberFormatException x) {
                addError("Cannot parse '" + sFileIndex + "' as type Long.");
            } catch (StringIndexOutOfBoundsException x) {
                addError("Cannot extract file index from '" + fileName + "'.");
            }
        }
        return index;
    }

    /**
     * Return files in the given parent directory that match our type.
     *
     * @param file            file name
     * @param compressionMode compression mode
     * @return array of files that match
     */
    File[] filesInFolderMatchingCompressionMode(File file, final CompressionMode compressionMode) {
        File[] matchingFileArray;
        // A null, missing or non-directory parent gives an empty array rather than null.
        if ((file != null) && file.exists() && file.isDirectory()) {
            final File activeFile = new File(getActiveFileName()).getAbsoluteFile();
            matchingFileArray = file.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean accepted;
                    switch (compressionMode) {
                        case NONE:
                            accepted = new File(dir, name).isFile()
                                    && !new File(dir, name).getAbsoluteFile().equals(activeFile);
                            break;
                        case GZ:
                            accepted = new File(dir, name).isFile() && name.endsWith(".gz");
                            break;
                        case ZIP:
                            accepted = new File(dir, name).isFile() && name.endsWith(".zip");
                            break;
                        default:
                            addError("CompressionMode only support 'zip', 'gz', 'none', but now '" +
                                    compressionMode + "'");
                            throw new IllegalArgumentException("CompressionMode only support 'zip', 'gz', " +
                                    "'none', but now '" + compressionMode + "'");
                    }
                    return accepted;
                }
            });
        } else {
            matchingFileArray = new File[0];
        }
        return matchingFileArray;
    }

    /**
     * Any pending compression for this name is cancelled and its temp file cleaned up before the
     * archive itself is deleted.
     */
    private void deleteMaybeCompressingFile(File maybeCompressingFile) {
        if (maybeCompressingFile != null) {
            String indexFileName = maybeCompressingFile.getName();
            deleteTemporaryFile(indexFileName);
            deleteFile(maybeCompressingFile);
        } else {
            addWarn("Failed to delete file maybe compressing due to null 'indexFile'.");
        }
    }

    private void deleteFile(File file) {
        if (file != null) {
            if (!file.isFile()) {
                addInfo("Skipping delete file for directory rather than file [" + file + "].");
            } else if (!file.exists()) {
                addInfo("Skipping delete file for inexistent file [" + file + "].");
            } else if (!file.delete()) {
                // A failed delete only logs a warning; rollover continues.
                addWarn("Could not delete [" + file + "].");
            }
        } else {
            addWarn("Could not delete file due to null 'indexFile'.");
        }
    }

    private void deleteTemporaryFile(String compressedFileName) {
        if (compressedFileName == null) {
            addWarn("Could not delete temporary file due to null 'compressedFileName'.");
        } else {
            // Stripping the compression suffix makes the name match the key stored by
            // renameRawAndAsyncCompress.
            String fileNameWithoutSuffix = AsyncArchivingFixedWindowCompressor.computeFileNameStrWithoutCompSuffix(compressedFileName, compressionMode);
            if (nameAndFutureMap.containsKey(fileNameWithoutSuffix)) {
                CompressingTask compressingTask = nameAndFutureMap.get(fileNameWithoutSuffix);
                Future<?> future = compressingTask.getFuture();
                if (future != null) {
                    boolean cancelled = cancelCompressingTask(future);
                    if (!cancelled) {
                        addWarn("Could not cancel compressing [" + fileNameWithoutSuffix + "] task");
                    } else {
                        addInfo("Cancelled compressing [" + fileNameWithoutSuffix + "] task");
                    }
                    // 无论future是否取消成功，都删除临时文件，尽量不要让临时文件遗留下来
                    String temporaryFileName = compressingTask.getTemporaryFileName();
                    File temporaryFile = new File(temporaryFileName);
                    if (temporaryFile.exists()) {
                        if (!temporaryFile.delete()) {
                            addWarn("Could not delete temporary file[" + temporaryFileName + "].");
                        } else {
                            // The entry is dropped only once the temp file is gone. If deletion
                            // fails, the entry stays and stop() still waits on it.
                            nameAndFutureMap.remove(fileNameWithoutSuffix);
                        }
                    } else {
                        nameAndFutureMap.remove(fileNameWithoutSuffix);
                    }
                }
            }
        }

    }

    private boolean cancelCompressingTask(Future<?> future) {
        boolean cancelled;
        // A task that is already done or cancelled needs no cancelling
        if (future.isDone() || future.isCancelled()) {
            cancelled = true;
            addInfo("Skip to cancel inexistent file task");
        } else {
            // Passing true interrupts a compression that is already running.
            cancelled = future.cancel(true);
        }
        return cancelled;
    }

    private Future<?> renameRawAndAsyncCompress(String nameOfCompressedFile,
                                        String innerEntryName) throws RolloverFailure {
        String parentsRawFile = getParentsRawFileProperty();
        // Renaming first frees the active path at once. nanoTime keeps temp names distinct across
        // rollovers that share an archive name.
        String tmpTarget = nameOfCompressedFile + "-" + System.nanoTime() + ".tmp";
        renameUtil.rename(parentsRawFile, tmpTarget);

        Future<?> future = compressor.asyncCompress(tmpTarget, nameOfCompressedFile, innerEntryName);
        // Keyed by file name only, matching the File.getName() lookup in deleteTemporaryFile.
        nameAndFutureMap.put(FileFilterUtil.afterLastSlash(nameOfCompressedFile), new CompressingTask(tmpTarget, future));
        return future;
    }

    /**
     * Sort files in ascending order by file index.
     * <p>
     * <p>
     * Example, sort the following three files in ascending order based on the
     * index.<br>
     *
     * <pre>
     * Root.0000000000000000001.zip
     * Root.0000000000000000002.zip
     * Root.0000000000000000003.zip
     * </pre>
     *
     * @param matchingFileArray files to be sorted
     */
    public void ascendingSortByTailIndex(File... matchingFileArray) {
        // Indexes are parsed again on every comparison. Names that cannot be parsed sort as 0 and
        // are deleted first.
        Arrays.sort(matchingFileArray, new Comparator<File>() {
            public int compare(File thisFile, File thatFile) {
                final long thisIndex = extractFileIndex(thisFile);
                final long thatIndex = extractFileIndex(thatFile);
                int result;
                if (thisIndex == thatIndex) {
                    result = 0;
                } else if (thatIndex < thisIndex) {
                    result = 1;
                } else {
                    result = -1;
                }
                return result;
            }
        });
    }

    public void stop() {
        if (!isStarted())
            return;
        // Pending compressions are awaited before the parent stops.
        waitForAsynchronousJobsToStop();
        super.stop();
    }

    private void waitForAsynchronousJobsToStop() {
        if (nameAndFutureMap.isEmpty()) {
            return;
        }

        Iterator<CompressingTask> iterator = nameAndFutureMap.values().iterator();
        while (iterator.hasNext()) {
            CompressingTask compressingTask = iterator.next();
            Future<?> aFuture = compressingTask.getFuture();
            if (aFuture != null) {
                try {
                    // Waits up to 30 seconds per task, one task after another, so stop() can take
                    // 30 seconds times the number of pending tasks. Failures are logged and the
                    // loop continues.
                    aFuture.get(30, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    addError("Timeout while waiting for compression ["
                            + compressingTask.getTemporaryFileName()
                            + " job to finish.", e);
                } catch (Exception e) {
                    addError("Unexpected exception while waiting for compression ["
                            + compressingTask.getTemporaryFileName()
                            + "] job to finish.", e);
                }
            }
        }

        // Cleared even for tasks that timed out; they are no longer tracked.
        nameAndFutureMap.clear();
    }

    public String getActiveFileName() {
        return getParentsRawFileProperty();
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    /**
     * It's the maximum number of archived files to keep.
     * The number of archive files should be limited by deleting the oldest ones.
     *
     * @param maxHistory maximum number of archive files to keep.
     */
    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }

    public String toString() {
        return "c.q.l.core.rolling.AsyncArchivingFixedWindowRollingPolicy@" + this.hashCode();
    }

    private static class CompressingTask {

        private final String temporaryFileName;
        private final Future<?> future;

        public CompressingTask(String temporaryFileName, Future<?> future) {
            this.temporaryFileName = temporaryFileName;
            this.future = future;
        }

        public String getTemporaryFileName() {
            return temporaryFileName;
        }

        public Future<?> getFuture() {
            return future;
        }

        /**
         * Equality and hash use only the temporary file name; the future is ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CompressingTask that = (CompressingTask) o;
            return temporaryFileName == that.temporaryFileName ||
                    (temporaryFileName != null && temporaryFileName.equals(that.temporaryFileName)) ? true : false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new String[]{temporaryFileName});
        }
    }
}
