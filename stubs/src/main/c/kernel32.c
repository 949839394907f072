/*
 * Stand-in for the named-pipe part of Windows' kernel32, for machines without it: the pipe
 * \\.\pipe\NAME is a Unix domain socket listening at /tmp/NAME, serving one client at a time.
 * NPServer loads it through JNA as the library "kernel32". Last errors are Windows' codes where
 * NPServer checks one, else errno.
 */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>
#include <wchar.h>

#define ERROR_BROKEN_PIPE 109
#define INVALID_HANDLE_VALUE ((void *) (intptr_t) -1)

struct pipe {
    int listener;
    int client;
};

static __thread unsigned int last_error;

static int fail(unsigned int error)
{
    last_error = error;
    return 0;
}

void *CreateNamedPipeW(const wchar_t *name, unsigned int open_mode, unsigned int pipe_mode,
        unsigned int max_instances, unsigned int out_size, unsigned int in_size,
        unsigned int timeout, void *security)
{
    struct sockaddr_un addr = { .sun_family = AF_UNIX };
    const wchar_t *base = wcsrchr(name, L'\\');
    int n = snprintf(addr.sun_path, sizeof addr.sun_path, "/tmp/%ls", base ? base + 1 : name);
    if (n < 0 || n >= (int) sizeof addr.sun_path) {
        fail(n < 0 ? errno : ENAMETOOLONG);
        return INVALID_HANDLE_VALUE;
    }
    struct stat st;
    if (lstat(addr.sun_path, &st) == 0 && S_ISSOCK(st.st_mode)) {
        unlink(addr.sun_path);
    }
    struct pipe *p = malloc(sizeof *p);
    p->client = -1;
    p->listener = socket(AF_UNIX, SOCK_STREAM, 0);
    if (p->listener < 0 || bind(p->listener, (struct sockaddr *) &addr, sizeof addr) < 0
            || listen(p->listener, 16) < 0) {
        fail(errno);
        close(p->listener);
        free(p);
        return INVALID_HANDLE_VALUE;
    }
    return p;
}

int ConnectNamedPipe(struct pipe *p, void *overlapped)
{
    p->client = accept(p->listener, NULL, NULL);
    return p->client < 0 ? fail(errno) : 1;
}

int ReadFile(struct pipe *p, void *buf, unsigned int size, unsigned int *read, void *overlapped)
{
    ssize_t n = recv(p->client, buf, size, 0);
    *read = n > 0 ? n : 0;
    return n > 0 ? 1 : fail(n == 0 ? ERROR_BROKEN_PIPE : errno);
}

int WriteFile(struct pipe *p, const char *buf, unsigned int size, unsigned int *written, void *overlapped)
{
    for (*written = 0; *written < size;) {
        ssize_t n = send(p->client, buf + *written, size - *written, MSG_NOSIGNAL);
        if (n < 0) {
            return fail(errno);
        }
        *written += n;
    }
    return 1;
}

int FlushFileBuffers(struct pipe *p)
{
    return 1;
}

int DisconnectNamedPipe(struct pipe *p)
{
    close(p->client);
    p->client = -1;
    return 1;
}

unsigned int GetLastError(void)
{
    return last_error;
}
