/*
 * JNI part of NativeLib: sends one datagram to an AF_UNIX socket.
 * A path starting with '@' names a socket in Linux's abstract namespace.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <stddef.h>
#include <sys/socket.h>
#include <sys/un.h>

JNIEXPORT void JNICALL
Java_ru_pelrevel_full_hfpager_NativeLib_sendBytesToUnixSocket(JNIEnv *env, jclass cls,
		jstring path, jbyteArray data, jint len)
{
	struct sockaddr_un addr;
	const char *name;
	size_t name_len;
	jbyte *bytes;
	int fd;

	if (path == NULL || data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data))
		return;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return;
	name_len = strlen(name);
	if (name_len >= sizeof(addr.sun_path)) {
		(*env)->ReleaseStringUTFChars(env, path, name);
		return;
	}
	memset(&addr, 0, sizeof(addr));
	addr.sun_family = AF_UNIX;
	memcpy(addr.sun_path, name, name_len);
	if (name[0] == '@')
		addr.sun_path[0] = '\0';
	(*env)->ReleaseStringUTFChars(env, path, name);

	fd = socket(AF_UNIX, SOCK_DGRAM, 0);
	if (fd < 0)
		return;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes != NULL) {
		sendto(fd, bytes, (size_t) len, 0, (struct sockaddr *) &addr,
				(socklen_t) (offsetof(struct sockaddr_un, sun_path) + name_len));
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	close(fd);
}
