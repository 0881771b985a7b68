/*
 * The libffmpeg stand-in's calls (ffmpeg.c), for the libvkplayer stand-in.
 */
#include <stddef.h>
#include <stdint.h>

/* One FLV tag's header: its type (8 audio, 9 video, 18 script), body size and time in ms. */
typedef struct {
	int type, size;
	long ts;
} ff_tag;

int ff_flv_header(const uint8_t *p, size_t n);
void ff_flv_tag(const uint8_t *p, ff_tag *t);
double ff_meta_number(const uint8_t *body, int size, const char *key);
int ff_audio_format(uint8_t header, int *rate, int *channels);
const uint8_t *ff_decode_picture(const uint8_t *body, int size, int width, int height);
void ff_rgba_to_rgb565(const uint8_t *src, uint16_t *dst, long pixels);
