# Small media the replacement server makes itself: PNG pictures and one-frame H.264 MP4 videos (uncompressed I_PCM
# macroblocks in an ISO base media file), for the video list's thumbnails and videos.
import struct
import zlib


def png(width, height, pixel):
    """pixel(x, y) -> (r, g, b); an 8-bit RGB PNG."""
    rows = b"".join(b"\0" + bytes(c for x in range(width) for c in pixel(x, y)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


class _Bits:
    def __init__(self):
        self.bits = []

    def u(self, n, value):
        self.bits += [(value >> i) & 1 for i in reversed(range(n))]

    def ue(self, value):
        value += 1
        self.u(value.bit_length() - 1, 0)
        self.u(value.bit_length(), value)

    def se(self, value):
        self.ue(2 * value - 1 if value > 0 else -2 * value)

    def align(self):
        self.bits += [0] * (-len(self.bits) % 8)

    def nal(self, header):
        """The RBSP with its trailing bits, emulation-prevented, behind the NAL header byte."""
        self.bits.append(1)
        self.align()
        raw = bytes(int("".join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))
        out, zeros = bytearray([header]), 0
        for b in raw:
            if zeros >= 2 and b <= 3:
                out.append(3)
                zeros = 0
            out.append(b)
            zeros = zeros + 1 if b == 0 else 0
        return bytes(out)


def _yuv(r, g, b):
    return (round(16 + (65.738 * r + 129.057 * g + 25.064 * b) / 256),
            round(128 + (-37.945 * r - 74.494 * g + 112.439 * b) / 256),
            round(128 + (112.439 * r - 94.154 * g - 18.285 * b) / 256))


def _h264(width, height, pixel):
    """SPS, PPS and one IDR picture, every macroblock I_PCM (Baseline profile, level 3)."""
    sps = _Bits()
    sps.u(8, 66), sps.u(8, 0xC0), sps.u(8, 30), sps.ue(0)          # profile, constraints, level 3, sps id
    sps.ue(0), sps.ue(0), sps.ue(0), sps.ue(1), sps.u(1, 0)        # frame_num bits, poc type 0 and its bits, refs
    sps.ue(width // 16 - 1), sps.ue(height // 16 - 1)
    sps.u(1, 1), sps.u(1, 1), sps.u(1, 0), sps.u(1, 0)             # frame mbs only, direct 8x8, no crop, no VUI
    pps = _Bits()
    pps.ue(0), pps.ue(0), pps.u(1, 0), pps.u(1, 0), pps.ue(0), pps.ue(0), pps.ue(0)
    pps.u(1, 0), pps.u(2, 0), pps.se(0), pps.se(0), pps.se(0), pps.u(1, 1), pps.u(1, 0), pps.u(1, 0)
    idr = _Bits()
    idr.ue(0), idr.ue(7), idr.ue(0), idr.u(4, 0), idr.ue(0), idr.u(4, 0)  # first mb, I slice, pps, frame_num, idr id, poc
    idr.u(1, 0), idr.u(1, 0), idr.se(0), idr.ue(1)                 # ref pic marking, qp delta, no deblocking
    yuv = [[_yuv(*pixel(x, y)) for x in range(width)] for y in range(height)]
    for my in range(0, height, 16):
        for mx in range(0, width, 16):
            idr.ue(25)                                              # mb_type I_PCM
            idr.align()
            for y in range(my, my + 16):
                for x in range(mx, mx + 16):
                    idr.u(8, yuv[y][x][0])
            for c in (1, 2):                                        # Cb, Cr: 8x8, each the mean of 2x2 pixels
                for y in range(my, my + 16, 2):
                    for x in range(mx, mx + 16, 2):
                        idr.u(8, (yuv[y][x][c] + yuv[y][x + 1][c] + yuv[y + 1][x][c] + yuv[y + 1][x + 1][c] + 2) // 4)
    return sps.nal(0x67), pps.nal(0x68), idr.nal(0x65)


def _box(kind, *parts):
    data = b"".join(parts)
    return struct.pack(">I", 8 + len(data)) + kind + data


def _full(kind, version_flags, *parts):
    return _box(kind, struct.pack(">I", version_flags), *parts)


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def mp4(width, height, pixel, seconds=1):
    """A video of one still frame, pixel(x, y) -> (r, g, b); width and height multiples of 16."""
    sps, pps, idr = _h264(width, height, pixel)
    sample = struct.pack(">I", len(idr)) + idr
    ms = seconds * 1000

    def moov(offset):
        avcc = _box(b"avcC", bytes([1, 66, 0xC0, 30, 0xFF, 0xE1]), struct.pack(">H", len(sps)), sps,
                    b"\x01", struct.pack(">H", len(pps)), pps)
        avc1 = _box(b"avc1", bytes(6), struct.pack(">H", 1), bytes(16), struct.pack(">HHII", width, height, 0x480000, 0x480000),
                    struct.pack(">IH", 0, 1), bytes(32), struct.pack(">Hh", 0x18, -1), avcc)
        stbl = _box(b"stbl", _full(b"stsd", 0, struct.pack(">I", 1), avc1),
                    _full(b"stts", 0, struct.pack(">III", 1, 1, ms)),
                    _full(b"stss", 0, struct.pack(">II", 1, 1)),
                    _full(b"stsc", 0, struct.pack(">IIII", 1, 1, 1, 1)),
                    _full(b"stsz", 0, struct.pack(">III", 0, 1, len(sample))),
                    _full(b"stco", 0, struct.pack(">II", 1, offset)))
        minf = _box(b"minf", _full(b"vmhd", 1, bytes(8)),
                    _box(b"dinf", _full(b"dref", 0, struct.pack(">I", 1), _full(b"url ", 1))), stbl)
        mdia = _box(b"mdia", _full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, 1000, ms, 0x55C4, 0)),
                    _full(b"hdlr", 0, bytes(4), b"vide", bytes(12), b"VideoHandler\0"), minf)
        tkhd = _full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, ms), bytes(8), struct.pack(">hhhH", 0, 0, 0, 0),
                     MATRIX, struct.pack(">II", width << 16, height << 16))
        mvhd = _full(b"mvhd", 0, struct.pack(">IIIIIH", 0, 0, 1000, ms, 0x10000, 0x100), bytes(10), MATRIX, bytes(24),
                     struct.pack(">I", 2))
        return _box(b"moov", mvhd, _box(b"trak", tkhd, mdia))
    ftyp = _box(b"ftyp", b"isom", struct.pack(">I", 512), b"isomiso2avc1mp41")
    offset = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(offset) + _box(b"mdat", sample)
