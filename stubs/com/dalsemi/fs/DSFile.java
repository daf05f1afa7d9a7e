/*
 * Stand-in for the TINI runtime's file class: a plain File whose "other" permissions map onto
 * this machine's file permissions.
 */
package com.dalsemi.fs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class DSFile extends File {
    public DSFile(String path) {
        super(path);
    }

    /** perms holds read (4), write (2) and execute (1) for users other than the owner. */
    public boolean setOtherPermissions(int perms) throws IOException {
        Set<PosixFilePermission> set = Files.getPosixFilePermissions(toPath());
        PosixFilePermission[] other = {PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                                       PosixFilePermission.OTHERS_READ};
        for (int i = 0; i < 3; i++) {
            if ((perms & (1 << i)) != 0) {
                set.add(other[i]);
            } else {
                set.remove(other[i]);
            }
        }
        Files.setPosixFilePermissions(toPath(), set);
        return true;
    }
}
