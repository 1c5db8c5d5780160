/*
 * JNI side of cn.garbevan.common.PatchUtils: applies a BSDIFF40 patch.
 *
 * Patch layout: a 32 byte header ("BSDIFF40", then three 8 byte numbers: compressed length of the
 * control block, compressed length of the diff block, size of the new file), followed by the three
 * bzip2 streams: control, diff, extra. Numbers are 64 bit sign-magnitude, little-endian, sign in the
 * top bit of the last byte. The control block is a list of triples (x, y, z): x bytes of the diff
 * block added bytewise to old bytes at the old position, then y bytes copied from the extra block,
 * then the old position moves by z.
 *
 * patch() returns 0 on success, otherwise one of the codes below.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <limits.h>
#include <sys/stat.h>
#include <bzlib.h>

#define ERR_ARGS	1	/* null argument */
#define ERR_IO		2	/* cannot read a file or write the new file */
#define ERR_HEADER	3	/* not a BSDIFF40 patch, or bad header values */
#define ERR_CORRUPT	4	/* bad compressed data or control values */
#define ERR_MEMORY	5	/* out of memory */

#define HEADER_SIZE	32

static int64_t read_offset(const unsigned char *p)
{
	uint64_t v = 0;
	int i;
	for (i = 7; i >= 0; i--)
		v = (v << 8) | p[i];
	if (v & ((uint64_t)1 << 63))
		return -(int64_t)(v & ~((uint64_t)1 << 63));
	return (int64_t)v;
}

/* reads a whole file into a malloc'd buffer (at least 1 byte allocated) */
static int read_file(const char *path, unsigned char **data, int64_t *size)
{
	FILE *f = fopen(path, "rb");
	struct stat st;
	unsigned char *buf;
	off_t len;
	if (f == NULL)
		return ERR_IO;
	if (fstat(fileno(f), &st) != 0 || !S_ISREG(st.st_mode)
			|| (uint64_t)st.st_size >= SIZE_MAX) {
		fclose(f);
		return ERR_IO;
	}
	len = st.st_size;
	buf = malloc((size_t)len + 1);
	if (buf == NULL) {
		fclose(f);
		return ERR_MEMORY;
	}
	if (len > 0 && fread(buf, 1, (size_t)len, f) != (size_t)len) {
		free(buf);
		fclose(f);
		return ERR_IO;
	}
	fclose(f);
	*data = buf;
	*size = len;
	return 0;
}

struct block {
	bz_stream strm;
	int ended;
};

static int block_open(struct block *b, unsigned char *data, int64_t len)
{
	memset(b, 0, sizeof(*b));
	if ((uint64_t)len > UINT_MAX)
		return ERR_CORRUPT;
	if (BZ2_bzDecompressInit(&b->strm, 0, 0) != BZ_OK)
		return ERR_MEMORY;
	b->strm.next_in = (char *)data;
	b->strm.avail_in = (unsigned int)len;
	return 0;
}

/* fills exactly len bytes from the block's stream, or fails */
static int block_read(struct block *b, unsigned char *dst, int64_t len)
{
	while (len > 0) {
		unsigned int chunk = len > (int64_t)UINT_MAX ? UINT_MAX : (unsigned int)len;
		unsigned int before_in, got;
		int r;
		if (b->ended)
			return ERR_CORRUPT;
		b->strm.next_out = (char *)dst;
		b->strm.avail_out = chunk;
		before_in = b->strm.avail_in;
		r = BZ2_bzDecompress(&b->strm);
		if (r == BZ_STREAM_END)
			b->ended = 1;
		else if (r != BZ_OK)
			return ERR_CORRUPT;
		got = chunk - b->strm.avail_out;
		if (got == 0 && b->strm.avail_in == before_in && !b->ended)
			return ERR_CORRUPT;	/* no input left to make progress */
		dst += got;
		len -= got;
	}
	return 0;
}

static int apply(const char *oldpath, const char *newpath, const char *patchpath)
{
	unsigned char *patch = NULL, *old = NULL, *new = NULL;
	int64_t patchsize, oldsize, newsize, ctrllen, difflen;
	int64_t oldpos = 0, newpos = 0;
	struct block ctrl, diff, extra;
	int opened = 0;
	int rc;

	rc = read_file(patchpath, &patch, &patchsize);
	if (rc != 0)
		return rc;
	if (patchsize < HEADER_SIZE || memcmp(patch, "BSDIFF40", 8) != 0) {
		rc = ERR_HEADER;
		goto out;
	}
	ctrllen = read_offset(patch + 8);
	difflen = read_offset(patch + 16);
	newsize = read_offset(patch + 24);
	if (ctrllen < 0 || difflen < 0 || newsize < 0
			|| ctrllen > patchsize - HEADER_SIZE
			|| difflen > patchsize - HEADER_SIZE - ctrllen
			|| (uint64_t)newsize >= SIZE_MAX) {
		rc = ERR_HEADER;
		goto out;
	}

	rc = read_file(oldpath, &old, &oldsize);
	if (rc != 0)
		goto out;
	new = malloc((size_t)newsize + 1);
	if (new == NULL) {
		rc = ERR_MEMORY;
		goto out;
	}

	if ((rc = block_open(&ctrl, patch + HEADER_SIZE, ctrllen)) != 0)
		goto out;
	opened = 1;
	if ((rc = block_open(&diff, patch + HEADER_SIZE + ctrllen, difflen)) != 0)
		goto out;
	opened = 2;
	if ((rc = block_open(&extra, patch + HEADER_SIZE + ctrllen + difflen,
			patchsize - HEADER_SIZE - ctrllen - difflen)) != 0)
		goto out;
	opened = 3;

	while (newpos < newsize) {
		unsigned char triple[24];
		int64_t x, y, z, i;
		if ((rc = block_read(&ctrl, triple, 24)) != 0)
			goto out;
		x = read_offset(triple);
		y = read_offset(triple + 8);
		z = read_offset(triple + 16);
		if (x < 0 || y < 0 || x > newsize - newpos) {
			rc = ERR_CORRUPT;
			goto out;
		}
		if ((rc = block_read(&diff, new + newpos, x)) != 0)
			goto out;
		for (i = 0; i < x; i++) {
			/* old bytes outside the old file count as zero */
			if (oldpos + i >= 0 && oldpos + i < oldsize)
				new[newpos + i] += old[oldpos + i];
		}
		newpos += x;
		oldpos += x;
		if (y > newsize - newpos) {
			rc = ERR_CORRUPT;
			goto out;
		}
		if ((rc = block_read(&extra, new + newpos, y)) != 0)
			goto out;
		newpos += y;
		/* keep oldpos from overflowing; far outside the old file only zeros are read anyway */
		if ((z > 0 && oldpos > INT64_MAX / 2 - z) || (z < 0 && oldpos < INT64_MIN / 2 - z)) {
			rc = ERR_CORRUPT;
			goto out;
		}
		oldpos += z;
	}

	{
		FILE *f = fopen(newpath, "wb");
		if (f == NULL) {
			rc = ERR_IO;
			goto out;
		}
		if ((newsize > 0 && fwrite(new, 1, (size_t)newsize, f) != (size_t)newsize)) {
			fclose(f);
			rc = ERR_IO;
			goto out;
		}
		if (fclose(f) != 0) {
			rc = ERR_IO;
			goto out;
		}
	}
	rc = 0;

out:
	if (opened >= 3)
		BZ2_bzDecompressEnd(&extra.strm);
	if (opened >= 2)
		BZ2_bzDecompressEnd(&diff.strm);
	if (opened >= 1)
		BZ2_bzDecompressEnd(&ctrl.strm);
	free(new);
	free(old);
	free(patch);
	return rc;
}

JNIEXPORT jint JNICALL Java_cn_garbevan_common_PatchUtils_patch(JNIEnv *env, jclass cls,
		jstring oldfile, jstring newfile, jstring patchfile)
{
	const char *o = NULL, *n = NULL, *p = NULL;
	int rc = ERR_MEMORY;
	(void)cls;
	if (oldfile == NULL || newfile == NULL || patchfile == NULL)
		return ERR_ARGS;
	/* a NULL result leaves an OutOfMemoryError pending: make no further string calls then */
	if ((o = (*env)->GetStringUTFChars(env, oldfile, NULL)) != NULL
			&& (n = (*env)->GetStringUTFChars(env, newfile, NULL)) != NULL
			&& (p = (*env)->GetStringUTFChars(env, patchfile, NULL)) != NULL)
		rc = apply(o, n, p);
	if (o != NULL)
		(*env)->ReleaseStringUTFChars(env, oldfile, o);
	if (n != NULL)
		(*env)->ReleaseStringUTFChars(env, newfile, n);
	if (p != NULL)
		(*env)->ReleaseStringUTFChars(env, patchfile, p);
	return rc;
}
