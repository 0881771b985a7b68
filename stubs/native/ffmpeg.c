/*
 * Stand-in for the native library libffmpeg, the codec library under libvkplayer and
 * librtmpcodecs (see vkplayer.c and rtmpcodecs.c), for the tests and the start under Robolectric.
 * It rebuilds no codec: it reads the FLV container (its header, the tags, the numbers of the
 * onMetaData tag), hands back 16-bit PCM and raw RGBA pictures as the tags carry them, and
 * converts RGBA to RGB565.
 */
#include <string.h>

#include "ffmpeg.h"

static uint64_t big_endian(const uint8_t *p, int n) {
	uint64_t v = 0;
	while (n-- > 0)
		v = v << 8 | *p++;
	return v;
}

/* The offset of the first tag, after the header and the first PreviousTagSize; -1 if p is no FLV. */
int ff_flv_header(const uint8_t *p, size_t n) {
	if (n < 9 || memcmp(p, "FLV", 3))
		return -1;
	return (int)big_endian(p + 5, 4) + 4;
}

/* Reads the 11-byte tag header at p. */
void ff_flv_tag(const uint8_t *p, ff_tag *t) {
	t->type = p[0] & 0x1f;
	t->size = (int)big_endian(p + 1, 3);
	t->ts = (long)(big_endian(p + 4, 3) | (uint64_t)p[7] << 24);
}

/* The number named key in an onMetaData tag's body (an AMF0 name, then an ECMA array or an
 * object of named values); -1 when it has none. */
double ff_meta_number(const uint8_t *p, int size, const char *key) {
	const uint8_t *end = p + size;
	if (size < 3 || p[0] != 2)
		return -1;
	p += 3 + big_endian(p + 1, 2);
	if (p < end && *p == 8)
		p += 5;
	else if (p < end && *p == 3)
		p += 1;
	else
		return -1;
	while (p + 3 <= end) {
		size_t len = big_endian(p, 2);
		const uint8_t *name = p + 2;
		p += 2 + len;
		if (len == 0 || p >= end)
			break;
		if (*p == 0 && p + 9 <= end) {
			if (len == strlen(key) && !memcmp(name, key, len)) {
				uint64_t bits = big_endian(p + 1, 8);
				double d;
				memcpy(&d, &bits, sizeof d);
				return d;
			}
			p += 9;
		} else if (*p == 1) {
			p += 2;
		} else if (*p == 2 && p + 3 <= end) {
			p += 3 + big_endian(p + 1, 2);
		} else {
			break;
		}
	}
	return -1;
}

/* The rate and channels of an audio tag's header byte; 1 when the samples that follow it are
 * 16-bit linear PCM (sound format 0 or 3, little-endian here), which come back as they are. */
int ff_audio_format(uint8_t header, int *rate, int *channels) {
	static const int rates[] = { 5512, 11025, 22050, 44100 };
	*rate = rates[header >> 2 & 3];
	*channels = (header & 1) + 1;
	return ((header >> 4) == 0 || (header >> 4) == 3) && (header & 2);
}

/* The picture of a video tag: raw RGBA, width x height, after the tag's header byte. A body of
 * another size is coded by a codec that is not rebuilt here: NULL. */
const uint8_t *ff_decode_picture(const uint8_t *body, int size, int width, int height) {
	return width > 0 && height > 0 && size == 1 + width * height * 4 ? body + 1 : NULL;
}

void ff_rgba_to_rgb565(const uint8_t *src, uint16_t *dst, long pixels) {
	for (; pixels > 0; pixels--, src += 4)
		*dst++ = (uint16_t)((src[0] >> 3) << 11 | (src[1] >> 2) << 5 | src[2] >> 3);
}
