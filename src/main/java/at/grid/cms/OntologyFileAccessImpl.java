/*
 * Provides the file operations behind OntologyFileAccess using java.io, java.nio and Util. copy
 * copies with Util, opens the target's permissions through setWritePermission and then checks the
 * result. move tries a plain rename first and falls back to copy followed by delete.
 * getApplicationDataFolder and doForceDebug both read config.properties from the working directory
 * on first use and keep the result in static fields that every instance shares. Failures are
 * mostly reported through return values, such as false or an error string, rather than exceptions.
 */
package at.grid.cms;

import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OntologyFileAccessImpl implements OntologyFileAccess {

	
	@Override
	public boolean copy(File fromFile, File toFile) {
		 try {
			// Write permission is applied before the check, so a copy that succeeds is opened even
			// when the check below fails. A directory only has to exist as a directory afterwards,
			// while a file passes when both lengths match, for example 1024 and 1024 bytes. Any
			// exception is printed and turns into false.
			Util.copy(fromFile, toFile);
			 setWritePermission(toFile);
			 if(fromFile.isDirectory()) return toFile.isDirectory();
			 return toFile.length() == fromFile.length();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
	  }
	
	@Override
	public boolean move(File fromFile, File toFile) {
		 // If the rename fails, the data is copied and the source deleted, and the result of that
		 // delete becomes the result of move; a failed copy leaves the source in place. A
		 // successful rename only makes the target writable for everyone, without the ACL work
		 // copy does.
		 boolean ok=fromFile.renameTo(toFile);
		 if(!ok){
			 ok=copy(fromFile, toFile);
			 	if(ok) return delete(fromFile);
			 		else return false;
		 } else {
			 toFile.setWritable(true,false);
			 return ok;
		 }
	}

	
	@Override
	public boolean delete(File f){
		// The result comes from checking whether the file still exists, not from anything
		// Util.delete reports.
		Util.delete(f);
		return !f.exists();
	}
	
	@Override
	public boolean mkdirs(File f){
		// A folder that already existed also counts as success, because only existence is checked
		// afterwards.
		f.mkdirs();
		return f.exists();
	}
	@Override
	public boolean rename(File fromFile, File toFile) {
		return fromFile.renameTo(toFile);
	}

	@Override
	public OutputStream outputStream(File f) throws FileNotFoundException {
		return new java.io.FileOutputStream(f);
	}

	
	@Override
	public String zipFile(File file, File dumpFileZip)  {
		try{
			Path p = Paths.get(file.getAbsolutePath());
			// The archive holds one entry named after the file's own name, with the file's bytes
			// as its content; try-with-resources closes both streams before success is reported as
			// null.
			try (FileOutputStream fos = new FileOutputStream(dumpFileZip);
			     ZipOutputStream zos = new ZipOutputStream(fos)) {
			    zos.putNextEntry(new ZipEntry(file.getName()));
			    Files.copy(p, zos);
			}
		    return null;
		} catch(IOException ex){
			Logger.getLogger(OntologyFileAccessImpl.class.getName()).log(Level.SEVERE, null, ex);
			String msg=ex.getMessage();
			// An IOException without a message still yields a non-null result, so callers can rely
			// on null meaning success.
			if(msg==null) msg="zip error";
			return msg;
		}
	}

	@Override
	public boolean checkWriteAccess(File f) {
		
		if(f.isDirectory()){
			// try to create and remove a randomly named file in the folder
			String r=Integer.toString((int)(Math.random()*100000000));
			File ff=new File(f,r);
			boolean r1=false;
			try{
				FileOutputStream os=new FileOutputStream(ff);
				os.close();
				r1=true;
			} catch (Exception ex){}
			delete(ff);
			return r1;
			
		} else if(f.isFile()){
			return f.canWrite();
		} else {
			// For a path that does not exist yet, such as report/out.txt inside an existing report
			// folder, the parent folder is tested instead; with no parent directory the answer is
			// false.
			File ff=f.getParentFile();
			if(ff!=null && ff.isDirectory()) return checkWriteAccess(ff);
			return false;
		}
		
	}

	@Override
	public void setHidden(File file, boolean hidden) {
		Path path=file.toPath();
		try {
			// Uses the DOS file attribute view; an IOException is swallowed, so the caller gets no
			// sign of failure.
			Files.setAttribute(path, "dos:hidden", hidden);
		} catch (IOException e) {
			
		}
		
	}

	@Override
	public File getApplicationDataFolder() {
		if(!isConfigRead) readAppConfig();
		// The THEMIS folder is created on every call, and the result of mkdirs is not checked.
		File f=new File(appdataFoldername, "THEMIS");
		f.mkdirs();
		return f;
	}
	
	
	@Override
	public void setWritePermission(File f){
		// java.io grants write and execute to all users first. The ACL entry then allows the
		// Authenticated Users principal to read, write and delete, and its inherit flags pass it
		// on to new children of a directory. Adding it at index 0 puts it ahead of the existing
		// entries. Any failure is ignored, including a file system with no ACL view.
		f.setWritable(true, false);
		f.setExecutable(true, false);
		try {
			Path path=f.toPath();
		    UserPrincipal authenticatedUsers =
		      path.getFileSystem().getUserPrincipalLookupService()
		        .lookupPrincipalByName("Authenticated Users");
		    AclFileAttributeView view =
		      Files.getFileAttributeView(path, AclFileAttributeView.class);
		    

		    AclEntry entry = AclEntry.newBuilder()
		    	.setType(AclEntryType.ALLOW)
				.setPrincipal(authenticatedUsers)
				.setFlags(
				  AclEntryFlag.DIRECTORY_INHERIT,
				  AclEntryFlag.FILE_INHERIT)
				.setPermissions(
				  AclEntryPermission.WRITE_NAMED_ATTRS,
				  AclEntryPermission.WRITE_ATTRIBUTES,
				  AclEntryPermission.DELETE,
				  AclEntryPermission.WRITE_DATA,
				  AclEntryPermission.READ_ACL,
				  AclEntryPermission.APPEND_DATA,
				  AclEntryPermission.READ_ATTRIBUTES,
				  AclEntryPermission.READ_DATA,
				  AclEntryPermission.EXECUTE,
				  AclEntryPermission.SYNCHRONIZE,
				  AclEntryPermission.READ_NAMED_ATTRS)
				.build();
		    List<AclEntry> acl = view.getAcl();
		    acl.add(0, entry);
		    view.setAcl(acl);
		} catch (Exception e) {
			
		}
	}
	
	private static boolean forceDebug=false;
	
	/**
	 * Set only after config.properties loads; without that file, every call to
	 * getApplicationDataFolder or doForceDebug reads the configuration again.
	 */
	private static boolean isConfigRead=false;
	private static String appdataFoldername=null;
	
	
	/**
	 * A debug value of yes, in any case, turns on forceDebug. appdata=user takes the APPDATA
	 * environment variable, and system, the default also used without a file, takes c:/ProgramData
	 * when it exists or else an absolute etc folder under the working directory. Any other value
	 * is used as the folder path itself.
	 */
	private static  void readAppConfig(){
		File f=new File("config.properties");
		String appdata="system";
		if(f.isFile()){
			Properties p=new Properties();
			try{
				FileReader fr=new FileReader(f);
				p.load(fr);
				forceDebug="yes".equalsIgnoreCase(p.getProperty("debug"));
				appdata=p.getProperty("appdata","system");
				
				fr.close();
				isConfigRead=true;
			} catch(FileNotFoundException ex){
			} catch(IOException ex){
			}
		}
		
		switch(appdata){
		case "user": appdataFoldername=System.getenv("APPDATA"); break;
		case "system": 
			File ff=new File("c:/ProgramData");
			if(ff.isDirectory()) appdataFoldername=ff.getAbsolutePath();
				else appdataFoldername=new File("etc").getAbsoluteFile().getAbsolutePath();
			break;
		default: appdataFoldername=appdata;
		}
		
	}
	
	public static boolean doForceDebug(){
		if(!isConfigRead) readAppConfig();
		return forceDebug;
	}

	
}
