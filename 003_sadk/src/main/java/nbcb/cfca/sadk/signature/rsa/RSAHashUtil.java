/*
 * Computes a message digest with a named algorithm over either a whole input stream or a byte
 * range of a file given by an ASN1Node, optionally copying that range to an output file. Both
 * paths get their engine from instanceDigestEngine, which prefers a native JNI digest when the
 * session asks for one and otherwise uses a Java engine from Mechanisms. Streams and files are
 * closed and engines destroyed in finally blocks.
 */
package nbcb.cfca.sadk.signature.rsa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import nbcb.cfca.sadk.algorithm.common.Mechanism;
import nbcb.cfca.sadk.algorithm.common.PKIException;
import nbcb.cfca.sadk.asn1.parser.ASN1Node;
import nbcb.cfca.sadk.lib.crypto.Session;
import nbcb.cfca.sadk.lib.crypto.jni.JNIDigest;
import nbcb.cfca.sadk.org.bouncycastle.crypto.Digest;
import nbcb.cfca.sadk.system.FileHelper;
import nbcb.cfca.sadk.system.Mechanisms;

/**
 * Stateless; all methods are static.
 */
public class RSAHashUtil {
    /**
     * 64 KiB: the read chunk size and the threshold for single-read file ranges.
     */
    static final int fileBufferSize = 65536;

    /**
     * Returns null for a null stream and throws for an empty one. Closing the wrapping
     * BufferedInputStream also closes the caller's stream.
     */
    public static byte[] calculateDigest(String digestAlgorithm, InputStream sourceFileStream, final Session session) throws Exception {
        byte[] digest = null;
        if (sourceFileStream == null) {
            return null;
        }

        Digest engine = null;
        // Wraps the caller's stream; this wrapper is what the finally block closes.
        BufferedInputStream bfis = new BufferedInputStream(sourceFileStream);

        try {
            engine = instanceDigestEngine(digestAlgorithm, session);

            // 64KB 的缓存
            byte[] buffer = new byte[fileBufferSize];

            // put the digest data into the buffer and update the digest
            int readTotalLen = bfis.read(buffer);
            // An empty stream is treated as an error rather than hashed as zero-length data.
            if (readTotalLen == -1) {
                throw new Exception("the source data is null!");
            }

            // 计算摘要
            do {
                // The first chunk was read before the loop to detect empty input, so the do-while
                // hashes it before reading the next one.
                engine.update(buffer, 0, readTotalLen);
                readTotalLen = bfis.read(buffer);
            } while (readTotalLen != -1);
            // digest the stored buffer data and reset the buffer
            digest = new byte[engine.getDigestSize()];
            // The result length comes from the engine, for example 32 bytes for SHA-256 or 20 for
            // SHA-1.
            engine.doFinal(digest, 0);

        } finally {
            // The engine and the stream are released even when reading or hashing throws.
            JNIDigest.destroy(engine);

            if (bfis != null) {
                bfis.close();
            }
        }
        return digest;
    }

    /**
     * <pre>
     * 传ASN1节点(文件中的区间),计算该区间内容的摘要,
     * 输出路径不为空时同时把该区间内容输出到该路径
     * </pre>
     */
    public static byte[] calculateDigest(
            String digestAlgorithm, ASN1Node nodeSource, String fromASN1NodeToFileOutputPath,
            final Session session)
            throws Exception {
        // A null node gives a null result rather than an exception.
        if (nodeSource == null) {
            return null;
        }

        // Offset and length of the node's value inside its backing file.
        final long startPos = nodeSource.valueStartPos;
        final long dataLength = nodeSource.valueLength;
        final String signedFilePath = nodeSource.f.getAbsolutePath();

        RandomAccessFile bfis = null;
        FileOutputStream gen_fos = null;

        Digest engine = null;
        byte[] digest = null;

        try {
            engine = instanceDigestEngine(digestAlgorithm, session);

            //待签文件准备
            bfis = new RandomAccessFile(new File(signedFilePath), "r");
            // Positions the reader at the start of the value before any read.
            bfis.seek(startPos);

            // 需要时同时输出源数据
            if (fromASN1NodeToFileOutputPath != null  && !fromASN1NodeToFileOutputPath.trim().equals("")){
                // Created only for a non-blank path; otherwise gen_fos stays null and is still
                // passed to the FileHelper calls below.
                gen_fos = new FileOutputStream(fromASN1NodeToFileOutputPath);
            }

            // Ranges over 64 KiB are read in chunks. For example, with dataLength 70000 the first
            // chunk hashes 65536 bytes and the next uses only 4464.
            if (dataLength > fileBufferSize){ //文件较大
                // 64KB 的缓存
                byte[] buffer = new byte[fileBufferSize];

                int readLen;
                long readTotalLen = 0;

                // 计算摘要
                while ((readLen = bfis.read(buffer)) > 0 && readTotalLen < dataLength) {
                    // The last chunk is cut at dataLength so bytes after the node's value are
                    // never hashed or copied.
                    if (readTotalLen + readLen > dataLength) {
                        int left = (int) (dataLength - readTotalLen);

                        // read over
                        engine.update(buffer, 0, left);
                        FileHelper.writeBytesToFile(buffer, 0, left, gen_fos);
                        break;
                    } else {
                        // The running total is updated only for chunks that fit whole; the loop
                        // stops once it reaches dataLength.
                        readTotalLen += readLen;
                        // read under

                        engine.update(buffer, 0, readLen);
                        FileHelper.writeBytesToFile(buffer, 0, readLen, gen_fos);
                    }
                }
            } else {
                // Ranges of at most 64 KiB are read with one read call into an exact-size buffer.
                byte[] buffer = new byte[(int) dataLength];
                int readLength = bfis.read(buffer);
                engine.update(buffer, 0, readLength);
                FileHelper.writeBytesToFile(buffer, 0, readLength, gen_fos);
            }

            // digest the stored buffer data and reset the buffer
            digest = new byte[engine.getDigestSize()];
            // doFinal writes the digest and resets the engine.
            engine.doFinal(digest, 0);
        } finally {
            // 异常时也释放资源并关闭流
            JNIDigest.destroy(engine);

            // The output stream is closed first, then the reader, both inside finally.
            FileHelper.closedStream(gen_fos, "calculateDigest for " + signedFilePath);
            if (bfis != null) {
                bfis.close();
            }
        }
        return digest;
    }

    /**
     * Returns a ready engine for the algorithm name. A null name or an algorithm with no Java
     * engine raises PKIException.
     */
    private static Digest instanceDigestEngine(String digestAlgorithm, Session session) throws PKIException {
        if (digestAlgorithm == null)
            throw new PKIException("InstanceDigestEngine failed: digestAlgorithm==null");
        final Mechanism mechanism = new Mechanism(digestAlgorithm);

        // A null session means no native engine is used.
        final boolean jniFlag = session != null && session.useJniNativeOperation();

        Digest engine = null;

        if (jniFlag) {
            int hashID = Mechanisms.getHashID(mechanism);
            // A hash id of 0 is treated as having no native mapping, so the code falls through to
            // the Java engine.
            if (hashID != 0) {
                engine = new JNIDigest(hashID);
            }
        }

        if (engine == null) {
            // 取engine
            engine = Mechanisms.getDigest(mechanism);
            if (engine == null) {
                throw new PKIException("InstanceDigestEngine failed: do not support this algorithm:" + mechanism);
            }
        }
        return engine;
    }
}
