package barcode.aztec;

import java.util.List;
import java.util.Map;

import r7.c_2;
import r7.e_2;
import r7.f_2;
import r7.j_2;
import r7.l_2;
import r7.n_2;
import r7.o_2;
import r7.p_2;
import r7.q_2;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements l_2 {

  /**
   * Locates and decodes an Aztec code in an image.
   *
   * @return a {@link n_2} representing an Aztec code
   */
  @Override
  public n_2 a(c_2 image, Map<e_2,?> hints)
          throws j_2, f_2 {
    // The same detector serves both attempts below; only the boolean passed to a() differs.
    u7.a_2 detector = new u7.a_2(image.a());
    v7.e_2 decoderResult = null;
    p_2[] points = null;
    f_2 formatException = null;
    j_2 checksumException = null;
    try {
      s7.a_2 detectorResult = detector.a(false);
      points = detectorResult.b();
      decoderResult = new t7.a_2().c(detectorResult);
    } catch (f_2 e) {
      formatException = e;
    } catch (j_2 e) {
      checksumException = e;
    }
    // Runs only if the first pass produced nothing. When both passes fail, a checksum error from
    // the first pass wins, then its format error, then the second pass's own exception.
    try {
      if (decoderResult == null) {
        s7.a_2 detectorResult = detector.a(true);
        points = detectorResult.b();
        decoderResult = new t7.a_2().c(detectorResult);
      }
    } catch (f_2 | j_2 e) {
      if (checksumException != null) {
        throw checksumException;
      }
      if (formatException != null) {
        throw formatException;
      }
      throw e;
    }

    // Reached only with a decoded result, so points comes from the pass that succeeded.
    if (hints != null) {
      q_2 rpcb = (q_2) hints.get(e_2.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (p_2 point : points) {
          rpcb.a(point);
        }
      }
    }

    n_2 result = new n_2(decoderResult.h(), decoderResult.e(), decoderResult.c(), points,
            r7.a_2.AZTEC, System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(o_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

}
