/*
 * Wraps jcifs SMB file operations behind one stored set of NTLM credentials. login or
 * setAuthentication stores the credentials, and every other operation builds a fresh SmbFile from
 * a path or URL plus whichever credentials were stored last. The queries report existence, type,
 * size and names. smbPut and smbGet copy files between the local file system and a share, printing
 * and rethrowing failures.
 */
package com.lorroto.ane.ANETransport.functions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbFunction {
    private NtlmPasswordAuthentication authentication ;

    public void login(String address, String username, String password) throws Exception {
        this.setAuthentication(new NtlmPasswordAuthentication( address, username, password));
    }

    /**
     * Returns only the entry names, in the order listFiles gives them, and also prints each name
     * to standard output.
     */
    public LinkedList<String> getList(String path) throws Exception {
        LinkedList<String> fList = new LinkedList<String>();

        SmbFile f = new SmbFile(path, authentication);
        SmbFile[] fArr;
        fArr = f.listFiles();

        for(int i = 0; i < fArr.length; i++) {
            fList.add(fArr[i].getName());
            System.out.println(fArr[i].getName());
        }
        return fList;
    }

    /**
     * Existence is tested first, so a missing path reports "not exist" rather than "not a
     * directory". Each check builds its own SmbFile and queries the share separately.
     */
    public boolean checkDirectory(String path) throws Exception {
        boolean valid = false;

        if(!isExist(path)) {
            System.out.println(path + " not exist");
        }
        else if(!isDir(path)) {
            System.out.println(path + " not a directory");
        }
        else {
            valid = true;
        }
        return valid;
    }

    public boolean isExist(String path) throws Exception {
        SmbFile sFile = new SmbFile(path, authentication);
        return sFile.exists();
    }

    public boolean isDir(String path) throws Exception {
        SmbFile sFile = new SmbFile(path, authentication);
        return sFile.isDirectory();
    }

    public void createDir(String path) throws Exception {
        SmbFile sFile = new SmbFile(path, authentication);
        sFile.mkdir();
    }

    public void delete(String path) throws Exception {
        SmbFile sFile = new SmbFile(path, authentication);
        sFile.delete();
    }

    public long size(String path) throws Exception {
        SmbFile sFile = new SmbFile(path, authentication);
        return sFile.length();        
    }

    public String getFileName(String path) throws Exception {
        SmbFile sFile = new SmbFile(path, authentication);
        return sFile.getName();
    }

    /**
     * localFile upload to remotuUrl
     */

    public void smbPut(String remoteUrl, String localFilePath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            File localFile = new File(localFilePath);
            SmbFile remoteFile = new SmbFile(remoteUrl, authentication);
            in = new BufferedInputStream(new FileInputStream(localFile));
            out = new SmbFileOutputStream(remoteFile);
            // The buffer is sized to the whole local file. For an empty file it has length zero,
            // so read returns 0 and the loop ends with nothing written.
            byte[] buffer = new byte[(int) localFile.length()];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                buffer = new byte[(int) localFile.length()];
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Close failures are only printed, so they never replace an exception thrown during
            // the copy.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * remoteUrl downLoad to localFile
     */

    public void smbGet(String remoteUrl, String localFilePath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            File localFile = new File(localFilePath);
            SmbFile remoteFile = new SmbFile(remoteUrl, authentication);
            in = new BufferedInputStream(new SmbFileInputStream(remoteFile));
            out = new FileOutputStream(localFile);
            // The buffer is sized from the length the share reports for the remote file; a zero
            // length likewise ends the copy at the first read.
            byte[] buffer = new byte[(int) remoteFile.length()];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                buffer = new byte[(int) remoteFile.length()];
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public NtlmPasswordAuthentication getAuthentication() {
        return authentication ;
    }

    /**
     * Lets a caller install credentials directly instead of through login; later operations use
     * whatever is stored here.
     */
    public void setAuthentication(NtlmPasswordAuthentication authentication) {
        this.authentication = authentication;
    }

}
