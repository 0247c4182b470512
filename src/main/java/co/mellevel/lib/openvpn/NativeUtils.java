package co.mellevel.lib.openvpn;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class NativeUtils {
    /**
     * Closes a raw file descriptor, such as one handed over by openvpn for protect().
     */
    public static void jniclose(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
