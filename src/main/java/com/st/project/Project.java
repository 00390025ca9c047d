/*
 * Holds the settings of one conversion: source and destination family names and directories.
 * Migrate turns them into a command that runs a Perl converter script. The caller fills the fields
 * through the setters and starts the returned ProcessBuilder itself.
 */
package com.st.project;

import java.io.File;

public class Project {

    private String src = "";
    private String dest = "";
    private String srcDir = "";
    private String destDir = "";    

    public String getSrc() {
        return src;
    }

    public String getDest() {
        return dest;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public void setSrcDir(String srcDir) {
        this.srcDir = srcDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    /**
     * Each argument is a separate list entry and is passed without shell parsing, so a directory
     * containing spaces still reaches the script as one value.
     */
    public ProcessBuilder Migrate() {
        ProcessBuilder pb;
        pb = new ProcessBuilder("perl", "spl2ll_converter.pl", 
                "--fsrc=" + src, "--fdst=" + dest,
                "--psrc=" + srcDir, "--pdst=" + destDir,
                "--header=no", "--color=no");
        // The script name is resolved against this working directory, which is relative to the
        // JVM's current directory; perl itself is looked up on the PATH.
        pb.directory(new File("Perl_Script"));

        return pb;
    }
}
