/*
 * Computes SM3 digests over data for SM2 signing, either from an input stream or from a byte range
 * of a file described by an ASN1Node, which can also be copied to an output file while it is
 * hashed. The public overloads all funnel into two private workers that share one pattern: pick a
 * native JNIDigest or a Java SM3Digest engine from the session, optionally feed the public key's
 * 32-byte Z value first, then stream the data through. When compatibility mode allows it, a second
 * engine hashes the same bytes without Z. Results travel in SM3DualHashResult, and the engines are
 * destroyed in finally blocks whether or not hashing succeeds.
 */
package nbcb.cfca.sadk.signature.decoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.algorithm.sm2.SM2PublicKey;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.jni.JNIDigest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import nbcb.cfca.sadk.system.CompatibleAlgorithm;
import nbcb.cfca.sadk.system.logging.LoggerManager;

/**
 * Static helper with a private constructor, so it is never instantiated.
 */
public final class SM3DualHash {
    private SM3DualHash() {
    }

    /**
     * <pre>
     * 传文件内容流
     * 返回 SM3HASH (不带Z值)
     * </pre>
     */
    public static byte[] sm2HashFile(final InputStream inputStream,
                                     final Session session) throws PKIException {
        // Passes no key and disables the without-Z branch, so only one engine runs and hashValue
        // is a plain SM3 of the stream.
        return sm2HashFile(null, inputStream, session, false).hashValue;
    }

    /**
     * <pre>
     * 传公钥和文件内容流
     * 返回带Z值的SM3HASH,兼容模式下同时返回不带Z值的SM3HASH
     * </pre>
     */
    public static SM3DualHashResult sm2HashFile(final SM2PublicKey sm2PublicKey,
                                                final InputStream inputStream,
                                                final Session session) throws PKIException {
        // With a key, hashValue is SM3 over Z followed by the stream; hashWithoutZ is filled only
        // if compatibility mode is also on.
        return sm2HashFile(sm2PublicKey, inputStream, session, true);
    }

    /**
     * sm2PublicKey may be null, in which case both engines would hash identical bytes. The stream
     * is read to its end but is not closed here; closing it stays with the caller.
     */
    private static SM3DualHashResult sm2HashFile(SM2PublicKey sm2PublicKey/* can null */,
                                                 final InputStream inputStream,
                                                 final Session session,
                                                 final boolean enableWithoutZ) throws PKIException {
        // The second digest runs only when the caller asks for it and the global compatibility
        // switch is on; this same flag is stored in the result.
        final boolean supportedWithoutZ = enableWithoutZ && CompatibleAlgorithm.isCompatibleSM2WithoutZ();
        // A null session falls back to the Java SM3 engine instead of failing.
        final boolean jniFlag = session != null && session.useJniNativeOperation();

        Digest digestWithZ = null;
        Digest digestNoneZ = null;
        try {
            final byte[] bytes = new byte[fileBufferSize];
            // Both engines must be the same kind, so that with and without Z they differ only in
            // the Z prefix.
            digestWithZ = jniFlag ? new JNIDigest(JNIDigest.NID_ChinaSM3) : new SM3Digest();
            if (sm2PublicKey != null) {
                // Z goes in before any data byte, so it has to be fed before the read loop. The 32
                // is SM3's output length.
                digestWithZ.update(sm2PublicKey.getDefaultZ(), 0, 32);
            }

            if (supportedWithoutZ) {// 支持
                digestNoneZ = jniFlag ? new JNIDigest(JNIDigest.NID_ChinaSM3) : new SM3Digest();
            }

            // Each chunk read from the stream goes to both engines, so the stream is consumed only
            // once even when two hashes are produced.
            int len = 0;
            // 读流
            while ((len = inputStream.read(bytes, 0, bytes.length)) != -1) {
                digestWithZ.update(bytes, 0, len);

                if (supportedWithoutZ) {
                    digestNoneZ.update(bytes, 0, len);
                }
            }

            final byte[] hashWithZ = new byte[32];
            byte[] hashWithoutZ = null;

            // doFinal writes the 32-byte SM3 result into hashWithZ. That array is also what
            // callers get from getHashValue, even when no Z was fed.
            digestWithZ.doFinal(hashWithZ, 0);
            if (supportedWithoutZ) {
                hashWithoutZ = new byte[32];

                digestNoneZ.doFinal(hashWithoutZ, 0);
                // Clearing the reference means the finally block passes null for this engine after
                // a successful finish.
                digestNoneZ = null;
            }

            return new SM3DualHashResult(hashWithZ, hashWithoutZ, supportedWithoutZ);
        } catch (Exception e) {
            // Any failure, including read errors or native engine errors, is wrapped in a
            // PKIException with the cause kept.
            throw new PKIException("sm2HashFile failure with exception: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new PKIException("sm2HashFile failure with throwable: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so a native engine created before an exception is
            // still handed to destroy.
            JNIDigest.destroy(digestWithZ);
            JNIDigest.destroy(digestNoneZ);
        }
    }

    /**
     * <pre>
     * 传ASN1节点(文件中的区间),并在计算Hash的同时把该区间内容输出到fileOutputPath
     * 返回 SM3HASH (不带Z值)
     * </pre>
     */
    public static byte[] sm2HashFile(ASN1Node asn1Node,
                                     String fileOutputPath,
                                     final Session session) throws PKIException {
        // File-range variant without a key: only the plain SM3 of the range is returned, and the
        // range is copied to fileOutputPath if that path is non-blank.
        return sm2HashFile(null, asn1Node, fileOutputPath, session, false).hashValue;
    }

    public static SM3DualHashResult sm2HashFile(SM2PublicKey sm2PublicKey,
                                                ASN1Node asn1Node,
                                                String fileOutputPath,
                                                final Session session) throws PKIException {
        // The public key is required on this overload, unlike the stream variant, which accepts a
        // null key.
        if (sm2PublicKey == null) throw new PKIException("sm2HashFile failed: sm2PubKey==null");

        // A null or blank output path is handled by the worker: null throws, blank just skips the
        // copy.
        return sm2HashFile(sm2PublicKey, asn1Node, fileOutputPath, session, true);
    }

    /**
     * Hashes exactly valueLength bytes starting at valueStartPos of the node's backing file. The
     * bytes are copied to the output file while they are read, and the method fails if fewer bytes
     * than expected could be read.
     */
    private static SM3DualHashResult sm2HashFile(SM2PublicKey sm2PublicKey/* can null */,
                                                 final ASN1Node nodeSource,
                                                 String fromASN1NodeToFileOutputPath,
                                                 final Session session,
                                                 final boolean enableWithoutZ)
            throws PKIException {
        // A null node or a null output path is rejected before any file is opened.
        if (nodeSource == null) throw new PKIException("sm2HashFile failed: sourceNode==null");
        if (fromASN1NodeToFileOutputPath == null) throw new PKIException("sm2HashFile failed: sourceFileOutputPath==null");

        // The node supplies the file offset and byte count of its value; these drive both the seek
        // and the read limit.
        final long startPos = nodeSource.valueStartPos;
        final long readLength = nodeSource.valueLength;

        RandomAccessFile fileReader = null;
        FileOutputStream fileWriter = null;

        // Same rules as the stream variant: second digest only when requested and globally
        // enabled, native engine only when the session asks for it.
        final boolean supportedWithoutZ = enableWithoutZ && CompatibleAlgorithm.isCompatibleSM2WithoutZ();
        final boolean jniFlag = session != null && session.useJniNativeOperation();

        Digest digestWithZ = null;
        Digest digestNoneZ = null;

        try {
            // The source file is checked to exist and to be a regular file before opening, so a
            // directory or a missing path gives a clear PKIException.
            final File sourceFile = new File(nodeSource.f.getAbsolutePath());

            if (!sourceFile.exists()) {
                throw new PKIException("sm2HashFile failed: sourceFilePath not exists-->" + sourceFile.getAbsolutePath());
            }
            if (!sourceFile.isFile()) {
                throw new PKIException("sm2HashFile failed: sourceFilePath not file-->" + sourceFile.getAbsolutePath());
            }

            try {
                // Opened read-only; the finally block closes it and only logs any error raised
                // while closing.
                fileReader = new RandomAccessFile(sourceFile, "r");
            } catch (FileNotFoundException e) {
                throw new PKIException("sm2HashFile fileReader failed: " + sourceFile.getAbsolutePath(), e);
            }

            // A whitespace-only path counts as no output, so hashing proceeds without writing a
            // copy.
            if (fromASN1NodeToFileOutputPath != null && !fromASN1NodeToFileOutputPath.trim().equals("")) {//有输出
                try {
                    fileWriter = new FileOutputStream(new File(fromASN1NodeToFileOutputPath));
                } catch (FileNotFoundException e) {
                    throw new PKIException("sm2HashFile fileWriter failed: " + fromASN1NodeToFileOutputPath, e);
                }
            }

            try {
                // The seek must happen before the first read, so that hashing starts at the node's
                // value and not at the start of the file.
                fileReader.seek(startPos);
            } catch (IOException e) {
                throw new PKIException("sm2HashFile fileReader seek failed: " + sourceFile.getAbsolutePath(), e);
            }

            // The engine is created after both files are open, so a failure to open a file leaves
            // nothing to destroy.
            digestWithZ = jniFlag ? new JNIDigest(JNIDigest.NID_ChinaSM3) : new SM3Digest();

            if (sm2PublicKey != null) {
                // Z prefix goes in ahead of the range bytes, exactly as in the stream variant.
                digestWithZ.update(sm2PublicKey.getDefaultZ(), 0, 32);
            }

            if (supportedWithoutZ) {// 支持
                digestNoneZ = jniFlag ? new JNIDigest(JNIDigest.NID_ChinaSM3) : new SM3Digest();
            }

            int len = 0;
            // totalLen counts the bytes hashed so far; after the read it is compared with
            // readLength.
            long totalLen = 0;
            // 读文件
            if (readLength > fileBufferSize){ //文件较大
                // Larger ranges are read in 64 KiB chunks. For example, with readLength 100000 the
                // first pass hashes 65536 bytes, the second reads another chunk but only its first
                // 34464 bytes are used, and then the loop breaks.
                final byte[] bytes = new byte[fileBufferSize];

                while ((len = fileReader.read(bytes)) > 0
                        && totalLen < readLength) {

                    // A chunk that fits entirely inside the range is hashed and copied whole.
                    if (totalLen + len <= readLength) {
                        digestWithZ.update(bytes, 0, len);

                        if (supportedWithoutZ) {
                            digestNoneZ.update(bytes, 0, len);
                        }
                        if (fileWriter != null) {
                            fileWriter.write(bytes, 0, len);
                        }
                        totalLen += len;
                    } else {
                        // The chunk crosses the end of the range. Only the remainder up to
                        // readLength is used, which is below 65536 here, so the int cast cannot
                        // overflow.
                        int left = (int) (readLength - totalLen);
                        // read over
                        digestWithZ.update(bytes, 0, left);

                        if (supportedWithoutZ) {
                            digestNoneZ.update(bytes, 0, left);
                        }
                        if (fileWriter != null) {
                            fileWriter.write(bytes, 0, left);
                        }
                        totalLen += left;
                        break;
                    }
                }
            } else {
                // Ranges of at most 65536 bytes use one read into an exact-size buffer. A short
                // read leaves totalLen below readLength and trips the length check that follows.
                final byte[] bytes = new byte[(int) readLength];
                len = fileReader.read(bytes);
                digestWithZ.update(bytes, 0, len);

                if (supportedWithoutZ) {
                    digestNoneZ.update(bytes, 0, len);
                }
                if (fileWriter != null) {
                    fileWriter.write(bytes, 0, len);
                }
                totalLen += len;
            }

            // 读取长度必须与节点长度一致
            if (totalLen != readLength) {
                // Rejects truncated data, for example a file shorter than the node claims, instead
                // of returning a hash of partial content.
                throw new PKIException(String.format("sm2HashFile failed: readTotalLength(%s)!=dataLength(%s)", Long.valueOf(totalLen), Long.valueOf(readLength)));
            }

            final byte[] hashWithZ = new byte[32];
            byte[] hashWithoutZ = null;

            // Both results are fixed 32-byte SM3 outputs.
            digestWithZ.doFinal(hashWithZ, 0);
            if (supportedWithoutZ) {
                hashWithoutZ = new byte[32];

                digestNoneZ.doFinal(hashWithoutZ, 0);
                digestNoneZ = null;
            }

            // hashWithoutZ is null whenever supportedWithoutZ is false.
            return new SM3DualHashResult(hashWithZ, hashWithoutZ, supportedWithoutZ);
        } catch (IOException e) {//抛出io
            throw new PKIException("sm2HashFile fileReader/fileWriter failed", e);
        } catch (Exception e) {
            throw new PKIException("sm2HashFile fileReader/fileWriter failed", e);
        } finally {
            // 释放摘要资源
            JNIDigest.destroy(digestWithZ);
            // Engines are released before the files are closed, and each close failure is only
            // logged so it cannot hide the original exception.
            JNIDigest.destroy(digestNoneZ);

            // 关闭读文件
            if (fileReader != null) {
                try {
                    // The reader is non-null only if the open succeeded, hence the guard before
                    // closing.
                    fileReader.close();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("sm2HashFile failed when closed fileReader", e);
                }
            }

            // 关闭写文件
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    LoggerManager.exceptionLogger.error("sm2HashFile failed when closed fileWriter", e);
                }
            }
        }
    }

    /**
     * 64 KiB: both the chunk size and the cutoff between single-read and chunked file hashing.
     */
    static final int fileBufferSize = 65536;

    /**
     * Immutable holder for one hashing run; its fields are package-visible and return the arrays
     * themselves rather than copies.
     */
    public static final class SM3DualHashResult {
        final boolean supportedWithoutZ;
        final byte[] hashValue;
        final byte[] hashWithoutZ;

        /**
         * The with-Z hash is stored as hashValue; without a key it is simply the plain SM3.
         */
        protected SM3DualHashResult(byte[] hashWithZ,/* hashValue */
                                    byte[] hashWithoutZ,
                                    boolean supportedWithoutZ) {
            this.hashValue = hashWithZ;
            this.hashWithoutZ = hashWithoutZ;
            this.supportedWithoutZ = supportedWithoutZ;
        }

        /**
         * Same array as getHashValue; the two names are aliases.
         */
        public byte[] getHashWithZ() {
            return hashValue;
        }

        /**
         * Used by the single-hash overloads, which return only this value.
         */
        public byte[] getHashValue() {
            return hashValue;
        }

        /**
         * Null unless compatibility mode was active for this call.
         */
        public byte[] getHashWithoutZ() {
            return hashWithoutZ;
        }
    }
}
