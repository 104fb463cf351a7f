/*
 * Replacement for the serial port's native library "jni" (libjni.so) that
 * cn.jaltevex.wtandroidjar2.ComIO loads, which we lack. It does the real work on a tty or
 * pseudo-terminal path: open, raw 8N1 at a given speed, timed reads, close, report the speed.
 * The read handle is int[4]: [0] the device's descriptor, [1]/[2] a pipe that wakes a waiting
 * read when the handle is stopped, [3] 1 while open.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

static const struct { int baud; speed_t speed; } speeds[] = {
    {300, B300}, {600, B600}, {1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600},
    {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}};

static const char *path_of(JNIEnv *env, jstring path) {
    return path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
}

JNIEXPORT jint JNICALL Java_cn_jaltevex_wtandroidjar2_ComIO_readFile(JNIEnv *env, jobject self,
        jintArray handle, jbyteArray data, jint off, jint len, jlong millis) {
    jint h[4];
    char buf[4096];
    if (data == NULL || len <= 0) return 0;
    (*env)->GetIntArrayRegion(env, handle, 0, 4, h);
    if (h[3] != 1) return -1;
    jsize size = (*env)->GetArrayLength(env, data);
    if (off < 0 || off >= size) return 0;
    if (len > size - off) len = size - off;
    if (len > (jint) sizeof buf) len = sizeof buf;
    struct pollfd fds[2] = {{h[0], POLLIN, 0}, {h[1], POLLIN, 0}};
    int ready = poll(fds, 2, millis < 0 ? -1 : (int) millis);
    if (ready < 0) return errno == EINTR ? 0 : -1;
    if (ready == 0 || fds[1].revents || !(fds[0].revents & POLLIN)) return 0;
    ssize_t n = read(h[0], buf, len);
    if (n < 0) return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
    (*env)->SetByteArrayRegion(env, data, off, (jsize) n, (jbyte *) buf);
    return (jint) n;
}

static void make_raw(int fd, speed_t speed) {
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) return;
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    if (speed) {
        cfsetispeed(&tio, speed);
        cfsetospeed(&tio, speed);
    }
    tcsetattr(fd, TCSANOW, &tio);
}

JNIEXPORT void JNICALL Java_cn_jaltevex_wtandroidjar2_ComIO_startReadFile(JNIEnv *env, jobject self,
        jstring devicePath, jintArray handle) {
    jint h[4];
    int wake[2];
    (*env)->GetIntArrayRegion(env, handle, 0, 4, h);
    if (h[3] == 1) return;
    const char *path = path_of(env, devicePath);
    if (path == NULL) return;
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, devicePath, path);
    if (fd < 0) return;
    if (pipe(wake) != 0) {
        close(fd);
        return;
    }
    make_raw(fd, 0);
    h[0] = fd;
    h[1] = wake[0];
    h[2] = wake[1];
    h[3] = 1;
    (*env)->SetIntArrayRegion(env, handle, 0, 4, h);
}

JNIEXPORT void JNICALL Java_cn_jaltevex_wtandroidjar2_ComIO_stopReadFile(JNIEnv *env, jobject self,
        jintArray handle) {
    jint h[4];
    (*env)->GetIntArrayRegion(env, handle, 0, 4, h);
    if (h[3] == 1) {
        if (write(h[2], "", 1) < 0) { /* the reader is woken by the closed pipe too */ }
        close(h[0]);
        close(h[1]);
        close(h[2]);
    }
    jint closed[4] = {-1, -1, -1, 0};
    (*env)->SetIntArrayRegion(env, handle, 0, 4, closed);
}

JNIEXPORT jint JNICALL Java_cn_jaltevex_wtandroidjar2_ComIO_tcgetattr(JNIEnv *env, jobject self,
        jstring devicePath) {
    struct termios tio;
    const char *path = path_of(env, devicePath);
    if (path == NULL) return -1;
    int fd = open(path, O_RDONLY | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, devicePath, path);
    if (fd < 0) return -1;
    int ok = tcgetattr(fd, &tio);
    close(fd);
    if (ok != 0) return -1;
    speed_t speed = cfgetospeed(&tio);
    for (unsigned i = 0; i < sizeof speeds / sizeof speeds[0]; i++) {
        if (speeds[i].speed == speed) return speeds[i].baud;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_cn_jaltevex_wtandroidjar2_ComIO_tcsetattr(JNIEnv *env, jobject self,
        jstring devicePath, jint baudrate) {
    speed_t speed = 0;
    for (unsigned i = 0; i < sizeof speeds / sizeof speeds[0]; i++) {
        if (speeds[i].baud == baudrate) speed = speeds[i].speed;
    }
    if (speed == 0) return -1;
    const char *path = path_of(env, devicePath);
    if (path == NULL) return -1;
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, devicePath, path);
    if (fd < 0) return -1;
    make_raw(fd, speed);
    close(fd);
    return 0;
}
