/*
 * Encodes text with zxing's AztecWriter, paints the code centred on a white canvas, and decodes it
 * with this package's AztecReader. One test checks the text, format, error correction metadata and
 * the points reported through a callback. The other expects a blank image to be not found.
 */
package barcode.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AztecReaderTest {

    /**
     * Builds a size-by-size white image with the code's dark modules in black. A null code leaves
     * it blank, with offset 0 and no loop runs.
     */
    private static BinaryBitmap image(BitMatrix code, int size) {
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        // Centres the code. For example, a 60-wide matrix on a 100 canvas gives an offset of (100
        // - 60) / 2 = 20.
        int offset = code == null ? 0 : (size - code.getWidth()) / 2;
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Row-major index: with offset 20, module (0, 0) lands at 20 * 100 + 20 =
                    // 2020.
                    pixels[(y + offset) * size + x + offset] = 0xFF000000;
                }
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void decodesAnAztecCodeAndReportsItsPoints() throws Exception {
        BitMatrix code = new AztecWriter().encode("chat-42 hello", BarcodeFormat.AZTEC, 60, 60);
        List<ResultPoint> found = new ArrayList<>();

        // The hint's value is typed Object, so the cast tells the method reference which
        // functional interface to implement. Each point the reader finds goes to found.
        Result result = new AztecReader().decode(image(code, 100),
                Collections.singletonMap(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                        (com.google.zxing.ResultPointCallback) found::add));

        assertEquals("chat-42 hello", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        assertFalse(found.isEmpty());
        // Every result point was also reported through the callback.
        assertEquals(result.getResultPoints().length, found.size());
        assertNotNull(result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test(expected = NotFoundException.class)
    public void anImageWithoutCodeIsNotFound() throws Exception {
        new AztecReader().decode(image(null, 100));
    }
}
