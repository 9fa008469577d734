package dtv.util.fileio;

import com.sun.jna.platform.win32.Advapi32Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilePermissionSetter {
   private static final Logger logger_ = LogManager.getLogger(FilePermissionSetter.class);

   public static void main(String args[]) {
      try {
         if (args.length == 0) {
            logger_.error("FilePermissionSetter expects 1 or more parameters that represents the target directory...");
            printUsage();
            System.exit(-1);
         }
         // An exception on one directory goes to the catch below, so the directories after it are
         // not processed.
         for (String dir : args) {
            setAclPermissionTree(new File(dir));
         }
         logger_.info("Done setting the file permissions for directory: " + getTargetDirectories(args));
         System.exit(0);
      } catch (Exception ex) {
         logger_.error("CAUGHT EXCEPTION while setting file permission for windows!", ex);
         System.exit(-1);
      }
   }

   private static AclEntry.Builder createAclEntryBuilder(UserPrincipal argPrincipal) {
      final AclEntry.Builder builder = AclEntry.newBuilder();
      builder.setPermissions(EnumSet.of(AclEntryPermission.READ_DATA, // The ability to read the
            // data of the file.
            AclEntryPermission.WRITE_DATA, // The ability to modify the file's
            // content.
            AclEntryPermission.EXECUTE, // The ability to execute the file.
            AclEntryPermission.READ_ACL, // The ability to read the file's
            // DACL.
            AclEntryPermission.READ_ATTRIBUTES, // The ability to read the
            // non-ACL attributes of the file.
            AclEntryPermission.READ_NAMED_ATTRS, // The ability to read the
            // extended attributes of the file.
            AclEntryPermission.WRITE_ACL, // The ability to write to the DACL
            // for the file.
            AclEntryPermission.DELETE, // The ability to delete the file.
            AclEntryPermission.ADD_FILE, // If applied to a directory, the
            // ability to create a file in the
            // directory.
            AclEntryPermission.APPEND_DATA, // If applied to a directory, the
            // ability to create a subdirectory in the
            // directory.
            AclEntryPermission.DELETE_CHILD, // If applied to a directory, the
            // ability to delete any file (subdirectory)
            // in the directory.
            AclEntryPermission.WRITE_ATTRIBUTES, // The ability to modify the non
            // ACL attributes of the file.
            AclEntryPermission.WRITE_NAMED_ATTRS, // The ability to modify the
            // extended attributes of the file.
            AclEntryPermission.SYNCHRONIZE, // The ability to use the file handle
            // for synchronizing with (waiting for)
            // another thread.
            AclEntryPermission.WRITE_OWNER)); // The ability to change the owner
      // of the file.

      builder.setPrincipal(argPrincipal);
      // Both inherit flags make the entry apply to files and subdirectories created later inside a
      // directory.
      builder.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
      builder.setType(AclEntryType.ALLOW);

      return builder;
   }

   /**
    * Joins the arguments with commas, for example {"C:\\a", "C:\\b"} becomes "C:\\a,C:\\b". Null
    * or empty input gives "".
    */
   private static String getTargetDirectories(String[] argTargetDir) {
      StringBuilder sb = new StringBuilder(30);
      if ((argTargetDir != null) && (argTargetDir.length > 0)) {
         int size = argTargetDir.length;
         for (int i = 0; i < size; i++) {
            sb.append(argTargetDir[i]);
            if (i < size - 1) {
               sb.append(",");
            }
         }
      }
      return sb.toString();
   }

   private static void printUsage() {
      System.out.println("java FilePermissionSetter \"xstore\" \"C:\\xstore\" ");
      System.out.println("java FilePermissionSetter \"xenvironment\" \"C:\\environment\" ");
      System.out.println("java FilePermissionSetter \"xservices\" \"C:\\xservices\" \"C:\\xservices-config\" \"C:\\xservices-log\" ");
      System.out.println("java FilePermissionSetter \"genkeys\" \"C:\\xstore-genkeys\" ");
   }

   private static final void setAclPermission(final File argFile) throws IOException, UserPrincipalNotFoundException {
      if (argFile == null) {
         logger_.warn("Parameter argFile cannot be null!");
         return;
      }

      // Files.getFileAttributeView returns a view only on file systems that support ACLs, such as
      // NTFS.
      final Path file = argFile.toPath();
      final UserPrincipalLookupService upls = file.getFileSystem().getUserPrincipalLookupService();
      final AclFileAttributeView aclAttr = Files.getFileAttributeView(file, AclFileAttributeView.class);
      final List<AclEntry> aclEntries = new ArrayList<>();

      // Grant access to the current user
      final UserPrincipal owner = upls.lookupPrincipalByName(Advapi32Util.getUserName());
      final AclEntry.Builder ownerBuilder = createAclEntryBuilder(owner);
      aclEntries.add(ownerBuilder.build());

      // Grant access to the Administrators group
      final String administratorsSID = "S-1-5-32-544";
      final Advapi32Util.Account adminAcct = Advapi32Util.getAccountBySid(administratorsSID);
      final UserPrincipal administrator = upls.lookupPrincipalByGroupName(adminAcct.name);
      final AclEntry.Builder adminBuilder = createAclEntryBuilder(administrator);
      aclEntries.add(adminBuilder.build());

      // Replaces the whole ACL. Afterwards only these two ALLOW entries remain, and any earlier
      // entries are dropped.
      aclAttr.setAcl(aclEntries);
   }

   private static final void setAclPermissionTree(final File argFile) throws UserPrincipalNotFoundException, IOException {
      if (argFile == null) {
         logger_.warn("Parameter argFilePath cannot be null!");
         return;
      }

      // The directory itself is updated before its children are listed. The new entries keep read
      // access for the current user, so listing still works.
      setAclPermission(argFile);

      if (argFile.isDirectory()) {
         File[] list = argFile.listFiles();
         // listFiles() returns null when the directory cannot be read; those contents are skipped
         // without error.
         if (list != null) {
            for (File file : list) {
               if (file.isDirectory()) {
                  setAclPermissionTree(file);
               } else {
                  setAclPermission(file);
               }
            }
         }
      }
   }
}
