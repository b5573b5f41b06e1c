/*
 * Derives a password from a key string with GenPass, prints both, and can store them: the raw key
 * goes to the file given by -k, and the SHA digest of the password goes into conf/tomcat-users.xml
 * under the -t Tomcat home as the admin user. main parses the arguments, then calls WriteKeyFile
 * before WriteUserFile. WriteUserFile loads the existing users file through LoadUserTree, or
 * starts from CreateUserTree, and sets the admin entry on the DOM. It then hands the tree to
 * writeUserXML, which rewrites the whole file as text, with escapeAttr guarding attribute values.
 */
package com.hp.tablerock.adpass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.realm.RealmBase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BuildPW
{
	/**
	 * Name used when -k names a directory, so the key lands in that directory as userKey.txt.
	 */
	static final String stdFilename="userKey.txt";

	/**
	 ** <p>The main method is the entry point for invoking the BuildPW program
	 ** from the command line.</p>
	 **/

	public static void main(String []args)
	{
		File keyFile = null;
		String tomcatHome = null;
		String keyFilename = null;
		// Without a positional argument the key is the user's home directory path, the same value
		// the GenPass constructor starts from.
		String keyValue = System.getProperty("user.home");
		BuildPW builder = new BuildPW();

		// Each plain argument replaces keyValue, so the last one wins; for example "BuildPW a b"
		// uses key b.
		for (int iIndex=0; iIndex < args.length; iIndex++)
		{
			// Option names match in any case, and a -t or -k given as the last argument has no
			// value and is ignored.
			if (args[iIndex].equalsIgnoreCase("-t"))
			{
				// retrieve tomcat home
				iIndex++;

				if (iIndex < args.length)
					tomcatHome = args[iIndex];

			}
			else
			if (args[iIndex].equalsIgnoreCase("-k"))
			{
				// retrieve filename
				iIndex++;

				if (iIndex < args.length)
				{
					keyFilename = args[iIndex];
					keyFile = new File(keyFilename);

					if (keyFile.isDirectory())
						keyFile = new File(keyFile, stdFilename);
				}
			}
			else
			if (args[iIndex].startsWith("-"))
			{
				// Any other dash argument prints the usage text, and parsing carries on with the
				// next argument.
				System.err.println("Command line syntax");
				System.err.println("BuildPW [-t tomcat-home] [-k raw-keyfile] [keyvalue]");
				System.err.println("  where: tomcat-home specifies the tomcat home directory");
				System.err.println("         raw-keyfile specifies the directory or filename of where the key value should be stored");
				System.err.println("         keyvalue specifies the actual keyvalue that should be used for the password");
			}
			else
				keyValue = args[iIndex];
		}

		GenPass passwd = new GenPass();

		// MakePassword replaces the password the constructor derived, so the printed key and
		// password belong together.
		if (keyValue != null)
			passwd.MakePassword(keyValue);

		System.out.println("Key Value = '" + passwd.getKey() + "'");
		System.out.println("Password Value = '" + passwd.getPassword() + "'");

		// The key file is written first, then the users file; each step is skipped when its option
		// was not given.
		if (keyFile != null)
			builder.WriteKeyFile(keyFile, passwd.getKey());

		if (tomcatHome != null)
			builder.WriteUserFile(tomcatHome, passwd.getPassword());
	}

	protected void WriteKeyFile(File keyFile, String theKey)
	{
		try
		{
			// Any existing file is overwritten; the bytes use the platform default charset and
			// have no trailing newline.
			FileOutputStream fos = new FileOutputStream(keyFile);
	
			fos.write(theKey.getBytes());
			fos.close();
		}
		catch(IOException ioe)
		{
			System.err.println("IOException: " + ioe.toString());
		}
	}

	protected void WriteUserFile(String tomcatHome, String thePassword)
	{
		// Only this digest reaches the users file; the plain password is printed but not written
		// there.
		String digestPW = RealmBase.Digest(thePassword, "SHA");

		System.out.println("Digested password is '" + digestPW + "'");

		File tcHome = new File(tomcatHome);
		File tomcatUsers = new File(tcHome, "conf/tomcat-users.xml");

		Document theDoc = null;

		// Existing users are kept: the admin user gets the new digest, or is added in the manager
		// role.
		if (tomcatUsers.exists())
			theDoc = LoadUserTree(tomcatUsers.getPath());
		else
			theDoc = CreateUserTree();

		// LoadUserTree has printed its error, and the file is left as it was.
		if (theDoc == null)
			return;

		Element admin = null;
		NodeList theUsers = theDoc.getDocumentElement().getElementsByTagName("user");

		// The loop stops at the first user element named admin, so later duplicates keep their old
		// password.
		for (int iUser = 0; admin == null && iUser < theUsers.getLength(); iUser++)
		{
			if (((Element) theUsers.item(iUser)).getAttribute("name").equals("admin"))
				admin = (Element) theUsers.item(iUser);
		}

		if (admin == null)
		{
			// A new admin gets the manager role; an existing admin keeps its roles, and only its
			// password attribute changes.
			admin = theDoc.createElement("user");
			admin.setAttribute("name", "admin");
			admin.setAttribute("roles", "manager");
			theDoc.getDocumentElement().appendChild(admin);
		}

		admin.setAttribute("password", digestPW);

		writeUserXML(tomcatUsers, theDoc);
	}

	/**
	 * Returns a document with an empty tomcat-users root, or null if no builder could be made.
	 */
	protected Document CreateUserTree()
	{
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = dbf.newDocumentBuilder();

			doc = builder.newDocument();

			Element root = doc.createElement("tomcat-users");

			doc.appendChild(root);
		}
		catch(ParserConfigurationException pce)
		{
			System.err.println("CreateUserTree: Parser Configuration Exception: " + pce.toString());
		}

		return doc;
	}

	/**
	 * Returns null after printing the error if the file cannot be read or parsed.
	 */
	protected Document LoadUserTree(String filename)
	{
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try
		{
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			// A feature the parser does not support throws ParserConfigurationException, which is
			// caught below, so the method returns null.
			DocumentBuilder builder = dbf.newDocumentBuilder();

			InputSource is = new InputSource(filename);

			doc = builder.parse(is);
		}
		catch (SAXException se)
		{
			System.err.println("LoadUserTree: SAX Exception: " + se.toString());
		}
		catch(ParserConfigurationException pce)
		{
			System.err.println("LoadUserTree: Parser Configuration Exception: " + pce.toString());
		}
		catch(IOException ioe)
		{
			System.err.println("LoadUserTree: IOException: " + ioe.toString());
		}

		return doc;
	}

	protected void writeUserXML(File theFile, Document theDoc)
	{
		String userName = null;
		String  userPassword = null;
		String userRoles = null;

		try
		{
			// The file is rebuilt from scratch, keeping only name, password and roles of each
			// user; other attributes, other elements, comments and any XML declaration are
			// dropped.
			StringBuffer strBuf = new StringBuffer("<tomcat-users>\n");

			// getElementsByTagName matches user elements at any depth, and each one is written
			// flat under the root.
			NodeList theUsers = theDoc.getDocumentElement().getElementsByTagName("user");

			for (int iUser = 0; iUser < theUsers.getLength(); iUser++)
			{
				Element thisUser = (Element) theUsers.item(iUser);

				// DOM getAttribute yields an empty string for an absent attribute, so a missing
				// value is written as "".
				userName = thisUser.getAttribute("name");
				userPassword = thisUser.getAttribute("password");
				userRoles = thisUser.getAttribute("roles");

				strBuf.append("   <user name=\"" + escapeAttr(userName) + "\" password=\"" + escapeAttr(userPassword) + "\" roles=\"" + escapeAttr(userRoles) + "\"/>\n");
			}

			strBuf.append("</tomcat-users>\n");

			// Opening the stream truncates the old contents before anything is written.
			FileOutputStream fos = new FileOutputStream(theFile);

			fos.write(strBuf.toString().getBytes());
			fos.close();
		}
		catch(IOException ioe)
		{
			System.err.println("writeUserXML: IOException: " + ioe.toString());
		}
	}

	// escape characters that are not allowed inside a quoted XML attribute
	private static String escapeAttr(String value)
	{
		if (value == null)
			return null;

		// Ampersands are replaced first so that entities added by the later replacements are not
		// escaped again; for example a"b&c becomes a&quot;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
