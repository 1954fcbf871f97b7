/*
 * Part of the stand-in for the app's backends (see StubServer): writes the small binary files it
 * serves, a PNG, a one-page PDF with text, a silent MP3 and an MP4 holding that MP3 as its sound.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    private Media() {
    }

    /** A w x h PNG: the top two thirds in colour top, the rest in colour bottom (0xRRGGBB). */
    static byte[] png(int w, int h, int top, int bottom) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            int c = y < h * 2 / 3 ? top : bottom;
            for (int x = 0; x < w; x++) {
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A one-page A4 PDF showing a title and the given lines (long lines wrapped). */
    static byte[] pdf(String title, List<String> lines) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            String rest = line;
            // Lines are cut at every 90th character, even inside a word, rather than at spaces.
            while (rest.length() > 90) {
                wrapped.add(rest.substring(0, 90));
                rest = rest.substring(90);
            }
            wrapped.add(rest);
        }
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 50 790 Td (" + esc(title) + ") Tj /F1 11 Tf 0 -30 Td");
        // Only the first 45 wrapped lines are drawn; the rest are dropped.
        for (int k = 0; k < wrapped.size() && k < 45; k++) text.append(" (").append(esc(wrapped.get(k))).append(") Tj 0 -16 Td");
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int k = 0; k < objects.length; k++) {
            offsets[k] = pdf.length();
            pdf.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            // Characters outside 32 to 255 become '?', so every char is one ISO-8859-1 byte and
            // the string lengths used for /Length and the xref offsets are byte counts.
            b.append(c < 256 && c >= 32 ? c : '?');
        }
        return b.toString();
    }

    private static final int FRAME = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no padding

    /** Silent MP3: frames with empty side information decode to silence (1152 samples each). */
    static byte[] mp3(int frames) {
        byte[] b = new byte[frames * FRAME];
        for (int f = 0; f < frames; f++) {
            b[f * FRAME] = (byte) 0xFF;
            b[f * FRAME + 1] = (byte) 0xFB;
            b[f * FRAME + 2] = (byte) 0x90;
            b[f * FRAME + 3] = (byte) 0xC4;
        }
        return b;
    }

    /** An MP4 (ISO base media) file with one sound track holding the silent MP3 frames. */
    static byte[] mp4(int frames) {
        // Duration in milliseconds, truncated: 40 frames give 40 × 1152 × 1000 / 44100 = 1044.
        int ms = (int) (frames * 1152L * 1000 / 44100);
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] ftyp = box("ftyp", ascii("isom"), ints(512), ascii("isommp41"));
        byte[] esds = full("esds", 0, new byte[]{3, 21, 0, 1, 0, 4, 13, 0x6B, 0x15, 0, 0x10, 0},
                ints(128000, 128000), new byte[]{6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[6], shorts(1), new byte[8], shorts(1, 16, 0, 0), ints(44100 << 16), esds);
        byte[] stbl = box("stbl", full("stsd", 0, ints(1), mp4a), full("stts", 0, ints(1, frames, 1152)),
                full("stsc", 0, ints(1, 1, frames, 1)), full("stsz", 0, ints(FRAME, frames)), full("stco", 0, ints(1, 0)));
        byte[] minf = box("minf", full("smhd", 0, ints(0)), box("dinf", full("dref", 0, ints(1), full("url ", 1))), stbl);
        byte[] mdia = box("mdia", full("mdhd", 0, ints(0, 0, 44100, frames * 1152), shorts(0x55C4, 0)),
                full("hdlr", 0, ints(0), ascii("soun"), ints(0, 0, 0), ascii("Sound\0")), minf);
        byte[] trak = box("trak", full("tkhd", 7, ints(0, 0, 1, 0, ms, 0, 0), shorts(0, 0, 0x0100, 0), matrix, ints(0, 0)), mdia);
        byte[] moov = box("moov", full("mvhd", 0, ints(0, 0, 1000, ms, 0x10000), shorts(0x0100, 0), ints(0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)), trak);
        int dataStart = ftyp.length + moov.length + 8;
        // The last four bytes of moov are the stco chunk offset because stco, stbl, minf, mdia and
        // trak each close their parent; dataStart points past ftyp, moov and the 8-byte mdat
        // header to the first MP3 frame.
        ByteBuffer.wrap(moov).putInt(moov.length - 4, dataStart); // the stco box is last in moov
        byte[] mdat = box("mdat", mp3(frames));
        return cat(ftyp, moov, mdat);
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(ints(body.length + 8), ascii(type), body);
    }

    private static byte[] full(String type, int flags, byte[]... parts) {
        return box(type, cat(ints(flags), cat(parts)));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    private static byte[] shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 2);
        for (int x : v) b.putShort((short) x);
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
