/*
 * Finds and decodes an Aztec symbol in a binary image with ZXing's Detector and Decoder. It first
 * tries a normal detection, and only if that fails does it try again with the detector's flag set
 * to true. On success it reports the found points to an optional callback taken from the hints. It
 * then wraps the text, raw bytes, bit count and points in a Result, adding byte-segment and
 * error-correction metadata when the decoder supplied them. No state survives between calls.
 */
package barcode.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

  /**
   * Locates and decodes an Aztec code in an image.
   *
   * @return a {@link Result} representing an Aztec code
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // Null hints mean no result-point callback is looked up, so the points reach only the returned
    // Result.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
          throws NotFoundException, FormatException {
    // The same detector serves both attempts below; only the boolean passed to detect() differs.
    Detector detector = new Detector(image.getBlackMatrix());
    // Both attempts write into these locals; decoderResult still being null after the first try is
    // the only trigger for the second try.
    DecoderResult decoderResult = null;
    ResultPoint[] points = null;
    FormatException formatException = null;
    // Despite its name this holds any NotFoundException from the first attempt, whether detect or
    // decode threw it.
    NotFoundException checksumException = null;
    try {
      AztecDetectorResult detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new Decoder().decode(detectorResult);
    } catch (FormatException e) {
      formatException = e;
    } catch (NotFoundException e) {
      checksumException = e;
    }
    try {
      if (decoderResult == null) {
        AztecDetectorResult detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new Decoder().decode(detectorResult);
      }
    } catch (FormatException | NotFoundException e) {
      if (checksumException != null) {
        throw checksumException;
      }
      if (formatException != null) {
        throw formatException;
      }
      throw e;
    }

    // Points are reported only after a successful decode, and they come from the attempt that
    // succeeded, because the second attempt overwrites points.
    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    // The timestamp is taken when the Result is built, that is, after detection and decoding have
    // finished.
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), points,
            BarcodeFormat.AZTEC, System.currentTimeMillis());

    // Metadata entries are added only for non-null values, so a missing key means the decoder gave
    // nothing for it.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    return result;
  }

  /**
   * There is nothing to clear: each decode call creates its own Detector and Decoder.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
