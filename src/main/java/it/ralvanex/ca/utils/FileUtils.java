/*
 * Static helpers that copy single files and whole directory trees, delete a directory's contents,
 * and test whether a directory can be written. copyDirAll checks that both arguments are
 * directories. copyDirContents then walks the tree recursively, creating each subdirectory under
 * the destination and copying each file with copyfile.
 */
package it.ralvanex.ca.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOException;

public class FileUtils {
	/**
	 * Overwrites dtFile, once srFile is open.
	 */
	public static void copyfile(File srFile, File dtFile) throws FileNotFoundException, IOException{
	   
	    // Both streams close automatically. dtFile is truncated as soon as it opens, and bytes
	    // move in 1024-byte chunks until read returns -1.
	    try (FileInputStream in = new FileInputStream(srFile); FileOutputStream out = new FileOutputStream(dtFile)) {

	    byte[] buffer = new byte[1024];
	    int len = in.read(buffer);    
	    while(len != -1){
	      out.write(buffer, 0, len);
	      len = in.read(buffer);     
	    }
	    }
	 }
	 
	private static void copyDirContents(File[] files, File dstPath) throws IOException {
		
		for (int f=0; f<files.length; f++){
			
		    File file = files[f];
		    
		    if(file.isDirectory()) {
		    	File nestPath = new File(dstPath.getAbsolutePath()+File.separator+file.getName());
		    	if(!nestPath.exists()) nestPath.mkdirs();
		    	
		    	File[] subFiles = file.listFiles();
		    	copyDirContents(subFiles, nestPath); // scendo ricorsivamente...
		    	
		    } else {
		    	File newFile = new File(dstPath.getAbsolutePath()+File.separator+file.getName());		    	
		    	copyfile(file, newFile);
		    }
		    
		 }
	}
	
	public static void copyDirAll(File srcDir, File dstDir) throws FileNotFoundException, IOException {
		
	 // The destination must already exist, and files with the same name there are overwritten.
	 if (!srcDir.isDirectory() || !dstDir.isDirectory()) {
		 	throw new IIOException("Only Directory sypport");		 	
	 }
		 
	 File[] files = srcDir.listFiles();
	 
	 copyDirContents(files, dstDir);
	}
	 
	 /**
	  * Deletes depth-first, always removing subdirectories, and stops at the first child that
	  * fails. rimuoviDir only decides whether dir itself goes. Files ending in update.tmp or
	  * tmp.txt are kept yet count as success, and the directory delete is not checked, so a
	  * directory holding such a file still returns true.
	  */
	 public static boolean svuotaDir(File dir,boolean rimuoviDir) {
			
			  boolean success=true;
			  if (dir.isDirectory()) {

				
				File[] files = dir.listFiles();
			    for (int i = 0; i < files.length; i++) {			    	
			    	success = svuotaDir(files[i],true);
			    	if (!success) { 			    		
			    		return false;
			    	}

			    }
			    
			    if (rimuoviDir)
			    	dir.delete();
			 
			  } else if (!dir.getAbsoluteFile().getName().endsWith("update.tmp") &&
						  !dir.getAbsoluteFile().getName().endsWith("tmp.txt") ) {
				  success=dir.delete();
			  }
				
			  return success;
			  
			 
			}
	 
	 
	 /**
	  * Creates and deletes dummy.info to test the directory, removing any existing copy first;
	  * only an exception gives false.
	  */
	 public static boolean isWritablePath(File dir) {
		 boolean ok=true;
		 File t=new File(dir.getAbsolutePath()+File.separator+"dummy.info");			
			try {			
				if (t.exists()) t.delete();
				t.createNewFile();
				t.delete();
			} catch (Exception e) { 
				ok=false;
			}	
		return ok;
	 }
}
