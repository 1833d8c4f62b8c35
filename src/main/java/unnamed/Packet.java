package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* One message of the game protocol: a 2-byte opcode and its body. */
public final class Packet {
    public int opcode;
    // the body, without the opcode
    public byte[] data = new byte[0];
    // opcode and body as they go on the wire
    public byte[] payload;
    public boolean consumed;
    public boolean handled;
    public boolean queued;
    private int pos;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    public Packet(int opcode) {
        this.opcode = opcode;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    public Packet(byte[] payload) {
        if (payload != null && payload.length >= 2) {
            opcode = GameUtil.readShortBE(payload, 0);
            data = new byte[payload.length - 2];
            System.arraycopy(payload, 2, data, 0, data.length);
        }
        this.payload = payload;
    }

    /* Moves what was written into the body and builds the payload. */
    public final void seal() {
        if (out != null && buffer.size() > 0) {
            byte[] written = buffer.toByteArray();
            byte[] body = new byte[data.length + written.length];
            System.arraycopy(data, 0, body, 0, data.length);
            System.arraycopy(written, 0, body, data.length, written.length);
            data = body;
            buffer.reset();
        }
        if (payload == null || payload.length != data.length + 2) {
            payload = new byte[data.length + 2];
        }
        payload[0] = (byte)(opcode >> 8);
        payload[1] = (byte)opcode;
        System.arraycopy(data, 0, payload, 2, data.length);
    }

    public final void rewind() {
        pos = 0;
    }

    public final void prepare() {
        seal();
        rewind();
    }

    /* An error packet (opcode -1): nothing else takes it. */
    public final void finish() {
        consumed = true;
    }

    /* Skips the opcode that an error packet answers. */
    public final void skip() {
        pos += 2;
    }

    public final String readError() {
        return readString();
    }

    public final int readInt() {
        int value = GameUtil.readIntBE(data, pos);
        pos += 4;
        return value;
    }

    public final short readShort() {
        short value = GameUtil.readShortBE(data, pos);
        pos += 2;
        return value;
    }

    public final int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    /* A string as DataOutputStream.writeUTF writes it. */
    public final String readString() {
        int length = GameUtil.readShortBE(data, pos) & 0xFFFF;
        try {
            return GameUtil.readUtf8(new DataInputStream(new ByteArrayInputStream(data, pos, length + 2)));
        } catch (IOException e) {
            return null;
        } finally {
            pos += length + 2;
        }
    }

    /* The rest of the body. */
    public final byte[] readBytes() {
        byte[] rest = new byte[data.length - pos];
        System.arraycopy(data, pos, rest, 0, rest.length);
        pos = data.length;
        return rest;
    }

    /* Overwrites the unit id at the read position (a cached reply reused for another unit). */
    public final void writeId(int id) {
        GameUtil.writeIntBE(data, pos, id);
        pos += 4;
    }

    public final void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public final void writeShort(int value) throws IOException {
        out.writeShort(value);
    }

    public final void writeByte(int value) throws IOException {
        out.writeByte(value);
    }

    public final void writeString(String value) throws IOException {
        out.writeUTF(value);
    }
}
