package com.zalnevia.pdfviewer;

import java.security.MessageDigest;

public class PDFSecurity {

    /**
     * Returns the password the page files of an issue are encrypted with: the MD5 digest, in hex, of
     * the publication id, the issue id and the issue's challenge. Its 32 characters fit the PDF
     * standard security handler, which reads no more than 32 bytes of a password.
     */
    public static String getPassword(String publicationExternalId, String issueExternalId, String challenge) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((publicationExternalId + ":" + issueExternalId + ":" + challenge).getBytes("UTF-8"));
            StringBuilder password = new StringBuilder();
            for (byte b : hash) {
                password.append(String.format("%02x", b & 0xff));
            }
            return password.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always there
            throw new RuntimeException(e);
        }
    }
}
