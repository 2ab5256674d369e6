package nbcb.cfca.ch.qos.logback.core.rolling;

import nbcb.cfca.ch.qos.logback.core.rolling.helper.CompressionMode;
import nbcb.cfca.ch.qos.logback.core.rolling.helper.Compressor;

/**
 * Compressor of AsyncArchivingFixedWindowRollingPolicy. logback's Compressor does the work:
 * asyncCompress(source, nameOfCompressedFile, innerEntryName) submits the compression to the
 * context's executor and returns its future; the archive gets ".zip" or ".gz" appended when its
 * name lacks it, a zip holds one entry named innerEntryName without its ".zip", and the source is
 * deleted once compressed. computeFileNameStrWithoutCompSuffix strips the mode's suffix.
 */
public class AsyncArchivingFixedWindowCompressor extends Compressor {

    /**
     * Only hands the mode to Compressor, which picks the suffix and the way the archive is
     * written.
     */
    public AsyncArchivingFixedWindowCompressor(CompressionMode compressionMode) {
        super(compressionMode);
    }
}
