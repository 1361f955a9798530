/*
 * Stand-in for the modem-control lines of a USB serial adapter, preloaded (LD_PRELOAD) into the
 * manager when it talks to the gateway stand-in through a pseudo-terminal. A pty has no RTS, DTR
 * or CD lines, so the modem-line ioctls fail there with ENOTTY; this library keeps the lines'
 * state per file descriptor instead and lets every other ioctl through unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

#define MAX_FDS 1024

static int lines[MAX_FDS];

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list args;
	void *arg;
	int result;

	va_start(args, request);
	arg = va_arg(args, void *);
	va_end(args);
	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	result = real_ioctl(fd, request, arg);
	if (result != -1 || errno != ENOTTY || fd < 0 || fd >= MAX_FDS)
		return result;
	switch (request) {
	case TIOCMGET:
		*(int *) arg = lines[fd] | TIOCM_DSR | TIOCM_CTS | TIOCM_CD;
		return 0;
	case TIOCMSET:
		lines[fd] = *(int *) arg;
		return 0;
	case TIOCMBIS:
		lines[fd] |= *(int *) arg;
		return 0;
	case TIOCMBIC:
		lines[fd] &= ~*(int *) arg;
		return 0;
	default:
		return result;
	}
}
