package unnamed;

public final class PackedAttributes {
    public byte typeCode;   // byte 0
    public byte variant;    // byte 1
    public byte packedFlags; // byte 2 (packed fields)

    public PackedAttributes(byte typeCode, byte variant, byte index, byte level, byte mode) {
        this.typeCode = typeCode;
        this.variant = variant;
        setIndex(index);
        setLevel(level);
        setMode(mode);
    }

    /**
     * packedFlags holds the index in bits 0-2, the level in bits 3-4 and the mode in bits 5-6.
     * Each value must fit its field (0-7, 0-3, 0-3). It is added rather than masked, so a larger
     * value carries into the next field.
     */
    public final void setIndex(byte value) {
// clear bits 0-2, then add the new value
        this.packedFlags &= 0xF8;
        this.packedFlags += value;
    }

    public final void setLevel(byte value) {
// clear bits 3-4, then add the new value shifted into place
        this.packedFlags &= 0xE7;
        this.packedFlags += (value << 3);
    }

    public final void setMode(byte value) {
// clear bits 5-6, then add the new value shifted into place
        this.packedFlags &= 0x9F;
        this.packedFlags += (value << 5);
    }

// Getters extract the packed fields
    public final byte getIndex() {
        return (byte) (packedFlags & 0x07);
    }

    public final byte getLevel() {
        return (byte) ((packedFlags & 0x18) >> 3);
    }

    public final byte getMode() {
        return (byte) ((packedFlags & 0x60) >> 5);
    }
}
