/*
 * Packs a file or a folder tree into a zip archive, and unpacks archives from a file or from a
 * stream into a target folder. zip walks the source through addFileToZip and addFolderToZip, which
 * call each other and carry a relative path prefix that becomes each entry name. Both unzip
 * methods resolve each entry under the target folder and pass the result through
 * checkInsideDirectory before writing, so an entry whose canonical path leaves that folder stops
 * the unpack with an IOException. Copying goes through a fixed byte buffer.
 */
package com.dorvalor.camera.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩与解压 
 */
public final class ZipUtil {

    /**
     * A regular file becomes one entry named path + separator + file name, or just the file name
     * when path is empty. A folder is handed to addFolderToZip. For example, path "a" and file
     * b.jpg give the entry "a/b.jpg" where the separator is "/".
     */
    private static void addFileToZip(String path, File srcFile, ZipOutputStream zipOutputStream)
            throws IOException {
        if (srcFile.isDirectory() == false) {
            byte[] buf = new byte[4096];
            int readCount;
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(srcFile));
            String filename = path + File.separator + srcFile.getName();
            // An empty path marks the top level, where prefixing would put a separator at the
            // start of the entry name.
            if (path.equals("")) {// 当前目录
                filename = srcFile.getName();
            }
            zipOutputStream.putNextEntry(new ZipEntry(filename));
            while ((readCount = bufferedInputStream.read(buf)) != -1) {
                zipOutputStream.write(buf, 0, readCount);
            }
            zipOutputStream.flush();
            bufferedInputStream.close();
        } else {
            addFolderToZip(path, srcFile, zipOutputStream);
        }
    }

    /**
     * Recurses into each child and extends the prefix with this folder's name, so nesting in the
     * archive follows the disk. A folder with no children adds no entry of its own.
     */
    private static void addFolderToZip(String path, File srcFile, ZipOutputStream zipOutputStream)
            throws IOException {
        File[] files = srcFile.listFiles();
        for (File child : files) {
            if (path.equals("")) {// 当前目录
                addFileToZip(srcFile.getName(), child, zipOutputStream);
            } else {
                addFileToZip(path + File.separator + srcFile.getName(), child, zipOutputStream);
            }
        }
    }
    
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     * Example: base /data/out gives prefix /data/out/. An entry ../x resolves to /data/x and
     * throws, and /data/outside also throws because the prefix ends with the separator. The base
     * itself passes.
     */
    private static File checkInsideDirectory(File outputDirec, File file) throws IOException {
        String base = outputDirec.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry outside of target directory: " + file.getPath());
        }
        return file;
    }

    /**
     * Directory entries are skipped and parent folders are made per file, so an archive without
     * folder entries still unpacks. An existing file is overwritten, because FileOutputStream
     * truncates it.
     */
    public static void unzip(File zipFile, File outputDirec) throws IOException {
        String outputDirecPath = outputDirec.getAbsolutePath();
        if (!outputDirec.exists()) {
            outputDirec.mkdirs();
        }
        
        // Opening the archive is outside the try, so a file that cannot be opened as a zip throws.
        // Later errors are logged, stop the remaining entries and are thrown on to the caller.
        ZipFile zip = new ZipFile(zipFile);
        try {
        	   byte[] buf = new byte[4096];
               int readCount;
	        for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
	            ZipEntry entry = (ZipEntry)entries.nextElement();
	            if (entry.isDirectory()) continue; // folders are made for the files below
	            InputStream is = zip.getInputStream(entry);
	            BufferedInputStream bis = new BufferedInputStream(is);
	            String fileName ="";
	            // Every branch keeps the entry name unchanged. Only the branch for names
	            // containing a dot logs the parts before and after it.
	            if (entry.getName().endsWith(".zip")||entry.getName().endsWith(".json")) {
	            	fileName = entry.getName();
				}else{
					int index = entry.getName().indexOf(".");
					if (index==-1) {
						fileName = entry.getName();
					}else{
						fileName = entry.getName();
                         Log.e("tag",entry.getName().substring(0,index)+""	);
                         Log.e("tag",entry.getName().substring(index+1)+"");
                         Log.e("tag",fileName+"");
					}
					
				}

	            // The entry name may contain separators or "..". checkInsideDirectory resolves
	            // these before any file is created.
	            String outputPath = outputDirecPath + File.separator + fileName;
	            File file = checkInsideDirectory(outputDirec, new File(outputPath));
	            File parent = file.getParentFile();
	            // Parents are made only when the file is missing, since an existing file already
	            // has its folder.
	            if (!file.exists()) {
	                parent.mkdirs();
	                file.createNewFile();
	            }
	            OutputStream fos = new FileOutputStream(file);
	            // The entry stream returns -1 at the end of the entry, so the > 0 test ends the
	            // copy there.
	            while ((readCount = bis.read(buf)) > 0) {
	                fos.write(buf, 0, readCount);
	            }
	            bis.close();
	            fos.close();
	        }
        }catch (Exception e) {
			Log.i("ziputil", "error", e);
			// Rethrowing keeps the original exception type for the caller.
			throw e;
		}
    }
    /**
     * Reads entries in stream order. Each inner read loop stops at -1 at the end of the current
     * entry, not of the whole stream, and getNextEntry then moves on. File entries get their
     * parent folders first. Closing zin at the end also closes the caller's inputStream.
     */
    public static void unzip(InputStream inputStream, File outputDirec) throws IOException {
    	ZipInputStream zin = new ZipInputStream(inputStream);
    	ZipEntry entry = zin.getNextEntry();
    	while (entry != null) {
    	    String name = entry.getName();
    	    // This runs for every entry; mkdirs does nothing harmful when the folder already
    	    // exists.
    	    outputDirec.mkdirs();
    	    if (!entry.isDirectory()) {
    	        File outfile = checkInsideDirectory(outputDirec, new File(outputDirec,entry.getName()));
    	        outfile.getParentFile().mkdirs();
    	        outfile.createNewFile();
    	        FileOutputStream fout = new FileOutputStream(outfile);
    	        byte[] buffer = new byte[1024];
    	        int n;
    	        while ((n = zin.read(buffer)) != -1) {
    	            fout.write(buffer, 0, n);
    	        }
    	        fout.close();
    	    } else {
    	        // 去掉目录名末尾的分隔符
    	    	String path = name.substring(0,name.length()-1);
    	        // The name without its last character, e.g. "img/" giving "img", is checked
    	        // against the target before the folder is created.
    	        checkInsideDirectory(outputDirec, new java.io.File(outputDirec, path)).mkdirs();
    	    }
    	    entry = zin.getNextEntry();
    	}
    	zin.close();
    }

    /**
     * For a folder source, its children go in at the top level, so the folder's own name is absent
     * from entry names. A single file becomes one entry named after it. The finally block closes
     * the stream even after a failure, and closing is what writes the archive's central directory.
     */
    public static void zip(File srcFile, File outputFile) throws IOException {
        outputFile.getParentFile().mkdirs();
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
            if (srcFile.isDirectory())
            {
                File[] files = srcFile.listFiles();
                for (File file : files) {
                    addFileToZip("", file, zipOutputStream);
                }
            }
            else
            {
                addFileToZip("", srcFile, zipOutputStream);
            }
        } catch (Exception e) {
			Log.i("ziputil", "error", e);
			throw e;
		} finally {
            if (zipOutputStream != null) {
                zipOutputStream.close();
            }
        }
    }

    
}
