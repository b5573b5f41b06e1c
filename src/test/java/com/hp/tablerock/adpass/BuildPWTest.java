/*
 * Tests for the BuildPW command-line tool and the GenPass class. Each test calls BuildPW.main
 * through run, which sends stdout and stderr into buffers, then checks the printed key and
 * password, the key file written with -k and the tomcat-users.xml updated with -t. The system
 * streams and the user.home property are shared with other tests, so restore puts them back after
 * every test. The err field holds stderr from the latest run only, so read it after calling run.
 */
package com.hp.tablerock.adpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildPWTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the instance is built, before any test changes them; JUnit builds a new
	 * instance for each test.
	 */
	private final PrintStream oldOut = System.out;
	private final PrintStream oldErr = System.err;
	private final String oldHome = System.getProperty("user.home");
	private ByteArrayOutputStream err;

	@After
	public void restore()
	{
		System.setOut(oldOut);
		System.setErr(oldErr);
		System.setProperty("user.home", oldHome);
	}

	// runs BuildPW as a user does and returns what it printed to stdout
	private String run(String... args)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		BuildPW.main(args);
		// Streams are put back right after main so a failing assertion prints to the real console;
		// if main throws, restore still resets them.
		System.setOut(oldOut);
		System.setErr(oldErr);
		return out.toString();
	}

	private static String password(String output)
	{
		// (?s) lets .* span newlines and the lazy group stops at the first closing quote; with no
		// match the whole output is returned, so the assertion shows it.
		return output.replaceAll("(?s).*Password Value = '(.*?)'.*", "$1");
	}

	@Test
	public void passwordFromKey()
	{
		String out = run("mykey");
		assertTrue(out.contains("Key Value = 'mykey'"));
		assertEquals("mxVMKE07V1", password(out));
		// An extra leading argument must leave the output unchanged, so the key comes from the
		// later argument.
		assertEquals(out, run("first", "mykey"));
		// keys shorter and longer than 20 characters are hashed a different number of times
		assertEquals("JRJoVCWmCm", password(run("abcdefghijklmnopqrstuvwxyz")));
	}

	@Test
	public void defaultKeyIsUserHome() throws Exception
	{
		String home = tmp.getRoot().getPath();
		// Points the default key at a temporary folder so no real home directory is used.
		System.setProperty("user.home", home);
		String out = run();
		assertTrue(out.contains("Key Value = '" + home + "'"));
		assertTrue(password(out).matches("[A-Za-z0-9]{10}"));
	}

	@Test
	public void keyFileToFileAndFolder() throws Exception
	{
		File file = new File(tmp.getRoot(), "key.txt");
		run("-k", file.getPath(), "mykey");
		assertEquals("mykey", Files.readString(file.toPath()));
		// When -k names a directory, the key goes into userKey.txt inside it.
		run("-k", tmp.getRoot().getPath(), "other");
		assertEquals("other", Files.readString(new File(tmp.getRoot(), "userKey.txt").toPath()));
	}

	@Test
	public void tomcatUsersGetAdminDigest() throws Exception
	{
		File home = tmp.newFolder("tc");
		File users = new File(home, "conf/tomcat-users.xml");
		// Only conf is created, so BuildPW itself must write tomcat-users.xml.
		users.getParentFile().mkdir();
		String out = run("-t", home.getPath(), "mykey");
		String digest = sha1Hex(password(out));
		assertTrue(out.contains("Digested password is '" + digest + "'"));
		String xml = Files.readString(users.toPath());
		// The optional space accepts both self-closing forms an XML writer may emit.
		assertTrue(xml.matches("(?s).*<user name=\"admin\" password=\"" + digest + "\" roles=\"manager\" ?/>.*"));
		users.delete();
		// With -t given no folder, no digest is printed and the deleted file is not recreated.
		assertFalse(run("mykey", "-t").contains("Digested"));
		assertFalse(users.exists());
	}

	@Test
	public void tomcatUsersKeepsOtherUsers() throws Exception
	{
		File users = new File(tmp.newFolder("tc", "conf"), "tomcat-users.xml");
		// Escaped entities in another user's attributes check that rewriting keeps them escaped.
		Files.writeString(users.toPath(), "<tomcat-users><user name=\"bob\" password=\"a&amp;b\" roles=\"x&quot;y\"/>"
			+ "<user name=\"admin\" password=\"old\" roles=\"manager\"/></tomcat-users>");
		String out = run("-t", users.getParentFile().getParent(), "mykey");
		String xml = Files.readString(users.toPath());
		assertTrue(xml.contains("<user name=\"bob\" password=\"a&amp;b\" roles=\"x&quot;y\"/>"));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one counts occurrences;
		// one admin means the old entry was replaced, not duplicated.
		assertEquals(1, xml.split("name=\"admin\"", -1).length - 1);
		assertTrue(xml.contains("<user name=\"admin\" password=\"" + sha1Hex(password(out)) + "\" roles=\"manager\"/>"));
		// a file that cannot be parsed is left as it was
		Files.writeString(users.toPath(), "<tomcat-users>");
		run("-t", users.getParentFile().getParent(), "mykey");
		assertTrue(err.toString().contains("LoadUserTree: SAX Exception"));
		assertEquals("<tomcat-users>", Files.readString(users.toPath()));
	}

	private static String sha1Hex(String text) throws Exception
	{
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(text.getBytes());
		// BigInteger drops leading zeros, so %040x pads back to the 40 hex digits of a SHA-1
		// digest.
		return String.format("%040x", new BigInteger(1, sha));
	}

	@Test
	public void unknownOptionPrintsUsageAndGoesOn()
	{
		String out = run("-x", "mykey");
		// Usage goes to stderr, yet the run still prints the key.
		assertTrue(err.toString().startsWith("Command line syntax"));
		assertTrue(out.contains("Key Value = 'mykey'"));
	}

	@Test
	public void genPassForOtherCode()
	{
		System.setProperty("user.home", "/home/someone");
		GenPass gen = new GenPass();
		assertEquals("/home/someone", gen.getKey());
		gen.setKey("mykey");
		assertEquals("mykey", gen.getKey());
		// Same key, same password as the command line gives.
		assertEquals("mxVMKE07V1", gen.getPassword());
	}
}
