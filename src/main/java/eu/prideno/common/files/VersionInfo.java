/*
 * Loads build metadata from a UTF-8 text file in which each line holds one field in fixed order,
 * starting with the version text. Fields for absent lines stay null, and the numeric build number
 * is derived from the first line only.
 */
package eu.prideno.common.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class VersionInfo {

    private String version;
    private String branch;
    private String cvsType;
    private String cvsRev;
    private String buildType;
    private String buildNode;
    private String buildTag;
    private String buildUrl;
    private String cvsUrl;
    private String cvsEmail;
    /**
     * Stays 0 when neither parse in fromFile succeeds.
     */
    private int number;

    public static VersionInfo fromFile(File file) throws IOException {
        VersionInfo info = new VersionInfo();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if(lines.size() > 0) {
            info.version = lines.get(0);
            try {
                // Takes the text after the first ".r" as the number, e.g. "2.4.r137" gives 137;
                // with no ".r" there is no second element, and the resulting exception moves on to
                // the fallback.
                info.number = Integer.parseInt(info.version.split("\\.r", 2)[1]);
            }catch(Exception ex) {
                // Fallback for a first line that is a plain integer such as "137"; any other text
                // leaves number at 0.
                try {
                    info.number = Integer.parseInt(info.version);
                }catch(Exception e) {}
            }
        }
        // Lines two to ten fill the remaining fields in order; lines after the tenth are ignored.
        if(lines.size() > 1) info.branch = lines.get(1);
        if(lines.size() > 2) info.cvsType = lines.get(2);
        if(lines.size() > 3) info.cvsRev = lines.get(3);
        if(lines.size() > 4) info.buildType = lines.get(4);
        if(lines.size() > 5) info.buildNode = lines.get(5);
        if(lines.size() > 6) info.buildTag = lines.get(6);
        if(lines.size() > 7) info.buildUrl = lines.get(7);
        if(lines.size() > 8) info.cvsUrl = lines.get(8);
        if(lines.size() > 9) info.cvsEmail = lines.get(9);
        return info;
    }

    public String getVersion() {
        return version;
    }

    public String getBranch() {
        return branch;
    }

    public String getCvsType() {
        return cvsType;
    }

    public String getCvsRev() {
        return cvsRev;
    }

    public String getBuildType() {
        return buildType;
    }

    public String getBuildNode() {
        return buildNode;
    }

    public String getBuildTag() {
        return buildTag;
    }

    public String getBuildUrl() {
        return buildUrl;
    }

    public String getCvsUrl() {
        return cvsUrl;
    }

    public String getCvsEmail() {
        return cvsEmail;
    }

    public int getNumber() {
        return number;
    }

}
