/* Stand-in for the P2P native libraries: StunClient's and RmcChannel's natives over plain UDP sockets. */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <pthread.h>
#include <time.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define HELLO "hello"
#define HELLO_TRIES 3
#define HELLO_TIMEOUT_MS 1000
#define CMD_TIMEOUT_MS 5000
#define MAX_DATAGRAM 65536

static int get_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"), v);
}

static void get_str(JNIEnv *env, jobject obj, const char *name, char *buf, size_t len)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jstring s = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"));
    buf[0] = 0;
    if (s != NULL) {
        const char *v = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, len, "%s", v);
        (*env)->ReleaseStringUTFChars(env, s, v);
    }
}

/* ---- StunClient ---- */

static int open_udp(void)
{
    struct sockaddr_in a;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    if (fd >= 0 && bind(fd, (struct sockaddr *)&a, sizeof a) < 0) {
        close(fd);
        fd = -1;
    }
    return fd;
}

/* The socket's address; when bound to any address, the one the host sends from (loopback if none). */
static void sock_addr(int fd, char *ip, int *port)
{
    struct sockaddr_in a, r;
    socklen_t n = sizeof a;
    int t;

    memset(&a, 0, sizeof a);
    if (fd >= 0)
        getsockname(fd, (struct sockaddr *)&a, &n);
    *port = ntohs(a.sin_port);
    if (a.sin_addr.s_addr == htonl(INADDR_ANY)) {
        a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        memset(&r, 0, sizeof r);
        r.sin_family = AF_INET;
        r.sin_port = htons(9);
        inet_pton(AF_INET, "192.0.2.1", &r.sin_addr);
        t = socket(AF_INET, SOCK_DGRAM, 0);
        if (t >= 0 && connect(t, (struct sockaddr *)&r, sizeof r) == 0) {
            n = sizeof r;
            if (getsockname(t, (struct sockaddr *)&r, &n) == 0)
                a.sin_addr = r.sin_addr;
        }
        if (t >= 0)
            close(t);
    }
    inet_ntop(AF_INET, &a.sin_addr, ip, INET_ADDRSTRLEN);
}

static jboolean stun_open(JNIEnv *env, jobject obj)
{
    if (get_int(env, obj, "mSock") < 0)
        set_int(env, obj, "mSock", open_udp());
    return get_int(env, obj, "mSock") >= 0;
}

JNIEXPORT jboolean JNICALL Java_com_cvision_stun_StunClient_init(JNIEnv *env, jobject obj)
{
    return stun_open(env, obj);
}

JNIEXPORT jboolean JNICALL Java_com_cvision_stun_StunClient_initLocalSession(JNIEnv *env, jobject obj)
{
    return stun_open(env, obj);
}

JNIEXPORT jint JNICALL Java_com_cvision_stun_StunClient_get_1sock(JNIEnv *env, jobject obj)
{
    return get_int(env, obj, "mSock");
}

JNIEXPORT void JNICALL Java_com_cvision_stun_StunClient_destroy(JNIEnv *env, jobject obj)
{
    int fd = get_int(env, obj, "mSock");
    if (fd >= 0)
        close(fd);
    set_int(env, obj, "mSock", -1);
}

JNIEXPORT jstring JNICALL Java_com_cvision_stun_StunClient_getLocal_1ip(JNIEnv *env, jobject obj)
{
    char ip[INET_ADDRSTRLEN];
    int port;
    sock_addr(get_int(env, obj, "mSock"), ip, &port);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jint JNICALL Java_com_cvision_stun_StunClient_getLocal_1port(JNIEnv *env, jobject obj)
{
    char ip[INET_ADDRSTRLEN];
    int port;
    sock_addr(get_int(env, obj, "mSock"), ip, &port);
    return port;
}

/* No STUN server: the public address is the local one. */
JNIEXPORT jstring JNICALL Java_com_cvision_stun_StunClient_getPublic_1ip(JNIEnv *env, jobject obj)
{
    return Java_com_cvision_stun_StunClient_getLocal_1ip(env, obj);
}

JNIEXPORT jint JNICALL Java_com_cvision_stun_StunClient_getPublic_1port(JNIEnv *env, jobject obj)
{
    return Java_com_cvision_stun_StunClient_getLocal_1port(env, obj);
}

JNIEXPORT void JNICALL Java_com_cvision_stun_StunClient_detect_1nat_1type(JNIEnv *env, jobject obj)
{
    char local_ip[INET_ADDRSTRLEN], public_ip[INET_ADDRSTRLEN];
    int local_port, public_port;
    int fd = get_int(env, obj, "mSock");
    int own = fd < 0 ? open_udp() : -1;
    jclass c = (*env)->GetObjectClass(env, obj);

    sock_addr(own >= 0 ? own : fd, local_ip, &local_port);
    sock_addr(own >= 0 ? own : fd, public_ip, &public_port);
    if (own >= 0)
        close(own);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, "mNatType", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, strcmp(local_ip, public_ip) == 0 && local_port == public_port
                    ? "NAT TYPE OPEN" : "NAT TYPE UNKNOWN"));
}

JNIEXPORT jstring JNICALL Java_com_cvision_stun_StunClient_get_1nat_1type(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, c, "mNatType", "Ljava/lang/String;"));
}

/* ---- RmcChannel: its state lives behind mRmcChannelInfoPtr ---- */

struct rmc {
    int fd;
    int connected;
    struct sockaddr_in peer;
};

/* Guards every channel's state: a command in flight and destroy() on another thread never overlap. */
static pthread_mutex_t rmc_lock = PTHREAD_MUTEX_INITIALIZER;

static struct rmc *rmc_get(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (struct rmc *)(intptr_t)(*env)->GetLongField(env, obj, (*env)->GetFieldID(env, c, "mRmcChannelInfoPtr", "J"));
}

static void rmc_set(JNIEnv *env, jobject obj, struct rmc *r)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, "mRmcChannelInfoPtr", "J"), (jlong)(intptr_t)r);
}

static void notify(JNIEnv *env, jobject obj, int status)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, c, "notifyRmcChannelStatus", "(I)V"), status);
}

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/* One datagram to the peer, one back from it within timeout_ms; returns the reply length or -1. */
static int exchange(struct rmc *r, const char *out, char *in, int size, int timeout_ms)
{
    struct sockaddr_in from;
    socklen_t n;
    struct pollfd p;
    long end = now_ms() + timeout_ms;
    int len, k;

    while (recv(r->fd, in, size, MSG_DONTWAIT) >= 0)
        ; /* drop late replies */
    if (sendto(r->fd, out, strlen(out), 0, (struct sockaddr *)&r->peer, sizeof r->peer) < 0)
        return -1;
    p.fd = r->fd;
    p.events = POLLIN;
    while (now_ms() < end) {
        k = poll(&p, 1, (int)(end - now_ms()));
        if (k < 0 && errno == EINTR)
            continue;
        if (k <= 0)
            break;
        n = sizeof from;
        len = recvfrom(r->fd, in, size - 1, 0, (struct sockaddr *)&from, &n);
        if (len >= 0 && from.sin_addr.s_addr == r->peer.sin_addr.s_addr && from.sin_port == r->peer.sin_port) {
            in[len] = 0;
            return len;
        }
    }
    return -1;
}

/* Closes the socket, and frees the channel too when asked; reports 0 once if the channel was open. */
static jboolean rmc_close(JNIEnv *env, jobject obj, int and_free)
{
    int was_open;
    struct rmc *r;

    pthread_mutex_lock(&rmc_lock);
    r = rmc_get(env, obj);
    was_open = r != NULL && r->fd >= 0;
    if (was_open)
        close(r->fd);
    if (r != NULL) {
        r->fd = -1;
        r->connected = 0;
    }
    if (r != NULL && and_free) {
        rmc_set(env, obj, NULL);
        free(r);
    }
    pthread_mutex_unlock(&rmc_lock);
    if (was_open)
        notify(env, obj, 0);
    return r != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_calrizo_jstun_1android_RmcChannel_init(JNIEnv *env, jobject obj)
{
    char ip[64];
    int relay = get_int(env, obj, "mRmcChannelType") == 2;
    int sock = get_int(env, obj, "mSockFd");
    int port;
    struct rmc *r;

    rmc_close(env, obj, 1);
    r = calloc(1, sizeof *r);
    r->fd = sock >= 0 ? dup(sock) : open_udp();
    get_str(env, obj, relay ? "mServerIp" : "mDestIp", ip, sizeof ip);
    port = get_int(env, obj, relay ? "mServerPort" : "mDestPort");
    r->peer.sin_family = AF_INET;
    r->peer.sin_port = htons(port);
    if (r->fd < 0 || port <= 0 || inet_pton(AF_INET, ip, &r->peer.sin_addr) != 1) {
        if (r->fd >= 0)
            close(r->fd);
        free(r);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&rmc_lock);
    rmc_set(env, obj, r);
    pthread_mutex_unlock(&rmc_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calrizo_jstun_1android_RmcChannel_start(JNIEnv *env, jobject obj)
{
    char in[64];
    struct rmc *r;
    int i, connected = 0;

    for (i = 0; !connected && i < HELLO_TRIES; i++) {
        pthread_mutex_lock(&rmc_lock);
        r = rmc_get(env, obj);
        if (r != NULL && r->fd >= 0 && exchange(r, HELLO, in, sizeof in, HELLO_TIMEOUT_MS) >= 0 && strcmp(in, HELLO) == 0)
            r->connected = 1;
        connected = r != NULL && r->connected;
        pthread_mutex_unlock(&rmc_lock);
    }
    if (!connected)
        return JNI_FALSE;
    notify(env, obj, 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calrizo_jstun_1android_RmcChannel_stop(JNIEnv *env, jobject obj)
{
    return rmc_close(env, obj, 0);
}

JNIEXPORT void JNICALL Java_com_calrizo_jstun_1android_RmcChannel_destroy(JNIEnv *env, jobject obj)
{
    rmc_close(env, obj, 1);
}

JNIEXPORT jboolean JNICALL Java_com_calrizo_jstun_1android_RmcChannel_isConnected(JNIEnv *env, jobject obj)
{
    struct rmc *r;
    jboolean res;

    pthread_mutex_lock(&rmc_lock);
    r = rmc_get(env, obj);
    res = r != NULL && r->connected;
    pthread_mutex_unlock(&rmc_lock);
    return res;
}

JNIEXPORT jboolean JNICALL Java_com_calrizo_jstun_1android_RmcChannel_isValid(JNIEnv *env, jobject obj)
{
    struct rmc *r;
    jboolean res;

    pthread_mutex_lock(&rmc_lock);
    r = rmc_get(env, obj);
    res = r != NULL && r->fd >= 0;
    pthread_mutex_unlock(&rmc_lock);
    return res;
}

static jstring send_cmd(JNIEnv *env, jobject obj, const char *cmd)
{
    struct rmc *r;
    char *in;
    jstring res = NULL;

    if (cmd == NULL)
        return NULL;
    in = malloc(MAX_DATAGRAM);
    pthread_mutex_lock(&rmc_lock);
    r = rmc_get(env, obj);
    if (r != NULL && r->fd >= 0 && exchange(r, cmd, in, MAX_DATAGRAM, CMD_TIMEOUT_MS) >= 0)
        res = (*env)->NewStringUTF(env, in);
    pthread_mutex_unlock(&rmc_lock);
    free(in);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_calrizo_jstun_1android_RmcChannel_sendCommand(JNIEnv *env, jobject obj, jstring cmd)
{
    const char *c;
    jstring res;

    if (cmd == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, cmd, NULL);
    res = send_cmd(env, obj, c);
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    return res;
}

JNIEXPORT void JNICALL Java_com_calrizo_jstun_1android_RmcChannel_sendChangeModeCmd(JNIEnv *env, jobject obj, jstring mode)
{
    char cmd[128];
    const char *m;

    if (mode == NULL)
        return;
    m = (*env)->GetStringUTFChars(env, mode, NULL);
    snprintf(cmd, sizeof cmd, "action=command&command=p2p_ses_mode_set&value=%s", m);
    (*env)->ReleaseStringUTFChars(env, mode, m);
    send_cmd(env, obj, cmd);
}
