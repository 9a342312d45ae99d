/*
 * Static helpers for local files: reading a file or stream into text or bytes, writing text or
 * bytes, copying, moving and deleting files and directory trees, storing objects through Java
 * serialization or as JSON text, and spotting PDFs by name or header. Text is decoded in
 * getStringFromFile and encoded in setFile with the platform default charset, which is the path
 * serializeJSON and deserializeJSON take. The read, write and copy helpers pass failures up as
 * IOException. The serialization and header helpers print the stack trace and return null or a
 * filler buffer, and the delete helpers ignore failed deletes.
 */
package com.telroren.logipol.android.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil
{


	public static String getStringFromFile (String filePath) throws IOException
	{
		return (getStringFromFile (new File(filePath)));
	}

	public static String getStringFromFile (File fl) throws IOException
	{
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();        
		return ret;
	}

	/**
	 * Joins lines with a single \n and adds no trailing newline, because readLine strips \n, \r or
	 * \r\n. So "a\r\nb\n" becomes "a\nb", and an empty stream gives "". Closing the reader also
	 * closes the caller's stream.
	 */
	public static String convertStreamToString(InputStream is) throws IOException 
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		Boolean firstLine = true;
		while ((line = reader.readLine()) != null)
		{
			if(firstLine)
			{
				sb.append(line);
				firstLine = false;
			}
			else
			{
				sb.append("\n").append(line);
			}
		}

		reader.close();
		return sb.toString();
	}

	
	public static byte[] getBytes(String filePath) throws FileNotFoundException, IOException
	{
		return getBytes (new File(filePath));
	}
	
	/**
	 * Sizes the buffer from length() and then loops, because read may return fewer bytes than
	 * asked. Read returns -1 at end of file, so a file that shrank after its length was taken
	 * leaves offset short and raises the IOException below. A 0-byte file gives an empty array.
	 */
	public static byte[] getBytes(File f) throws FileNotFoundException, IOException
	{
		long longlength = f.length();
		InputStream is = new FileInputStream(f);

		int length = (int)longlength;
		byte[] bytes = new byte[length];

		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file "+f.getName());
		}
		is.close();
		return bytes;
	}

	
	
	
	

	/**
	 * Replaces any existing content, since the stream is not opened in append mode.
	 */
	public static void setFile (File f, String data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data.getBytes());
		} finally {
			out.close();
		}
	}
	

	public static void setFile (File f, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}


	public static void setFile (String filePath, byte[] data) throws IOException
	{
		File f = new File (filePath);
		setFile (f, data);
	}
	



	
	
	
	public static String getExtension (File f)
	{
		return (getExtension (f.getName ()));
	}

	/**
	 * lastIndexOf gives -1 when there is no dot, so substring(0) returns the whole name
	 * lowercased. "Photo.JPG" gives "jpg", "archive.tar.gz" gives "gz", "README" gives "readme"
	 * and "notes." gives "".
	 */
	public static String getExtension (String _sNomDeFichier)
	{
		return (_sNomDeFichier.substring(_sNomDeFichier.lastIndexOf(".")+1).toLowerCase());
	}

	
	public static String getFileName (File f)
	{
		return (f.getName ());
	}

	
	public static String getFileName (String f)
	{
		return (getFileName (new File(f)));
	}


	/**
	 * If the copy throws, the source stays. A failed delete is ignored and leaves both files.
	 */
	public static void moveFile (File from, File to) throws IOException
	{
		copyFile (from, to);
		from.delete ();
	}
	

	/**
	 * Each stream has its own finally, so both are closed even when opening the target or copying
	 * fails. The target is overwritten.
	 */
	public static void copyFile (File from, File to) throws IOException
	{
		FileOutputStream temp_oFileOutputStream;
		FileInputStream temp_oFileInputStream;
		temp_oFileInputStream=new FileInputStream (from);
		try
		{
			temp_oFileOutputStream = new FileOutputStream(to);
			try
			{
				append (temp_oFileInputStream, temp_oFileOutputStream);
				temp_oFileOutputStream.flush();
			}
			finally
			{
				temp_oFileOutputStream.close();
			}
		}
		finally
		{
			temp_oFileInputStream.close();
		}
	}

	private static void append (FileInputStream in, FileOutputStream out) throws IOException
	{
		int nombreLus;
		final int taille=1024;
		byte[] donnees=new byte[taille];
		while ((nombreLus=in.read(donnees))>0)
		{
			out.write(donnees,0,nombreLus);
		}
	}


	public static void rmDir (File f)
	{
		rmDir(f, true);
	}
	
	public static void emptyDir (File f)
	{
		rmDir(f, false);
	}
	
	/**
	 * Subdirectories are always removed through rmDir(f), so the flag only decides whether f
	 * itself goes: emptyDir keeps the top directory. A missing f is a no-op, and a plain file is
	 * deleted only when the flag is set.
	 */
	public static void rmDir (File f, boolean bSuppressionRepertoire)
	{
		if( !f.exists() )
			return;
		
		if (f.isDirectory ())
		{
			File[] fichiers = f.listFiles ();
			// listFiles returns null on an I/O error, which this guard treats as an empty
			// directory.
			for (int i=0; fichiers != null && i<fichiers.length;i++)
			{
				if (fichiers[i].isDirectory ())
					rmDir(fichiers[i]);
				else
					fichiers[i].delete ();
			}
		}
		if(bSuppressionRepertoire)
		{
			f.delete ();
		}
	}

	public static void delete (List<File> files)
	{
		for (int i = 0; i < files.size(); i++)
		{
			File f = files.get ( i);
			f.delete ();
		}
	}
	
	public static void delete (File[] files)
	{
		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];
			f.delete ();
		}
	}
	

	/**
	 * Returns null when the file is missing, unreadable or of an unknown class.
	 */
	public static Serializable loadSerializable (File f)
	{
		Serializable obj = null;
		ObjectInputStream ois = null;
		if (f.exists ())
		{
			try
			{
				ois = new java.io.ObjectInputStream (new java.io.FileInputStream (f));
				obj = (Serializable) ois.readObject ();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace ();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace ();
			}
			finally
			{
				if (ois != null)
				{
					try
					{
						ois.close ();
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace ();
					}
				}
			}
		}
		return (obj);
	}

	/**
	 * Errors are printed, not thrown, so the caller cannot detect a failed save.
	 */
	public static void saveSerializable (Serializable se, File f)
	{
		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream (new FileOutputStream (f));
			oos.writeObject (se);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace ();
		}
		finally
		{
			if (oos != null)
			{
				try
				{
					oos.close ();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace ();
				}
			}
		}
	}

	
	
	/**
	 * The name test needs no disk access; otherwise the first 10 bytes must start with the PDF
	 * header. A file under 10 bytes gets the '?' filler from extraitDebut and so counts only if
	 * named .pdf.
	 */
	public static boolean isPDF (File f)
	{
		if(f.getName().toLowerCase().endsWith(".pdf"))
			return true;
		
		if(!f.exists())
			return false;
		
		byte[] debut = extraitDebut (f, 10);
		
		String sDebut = new String(debut);
		if(sDebut.startsWith("%PDF-"))
			return true;
		
		return false;
	}
	
	/**
	 * readFully throws EOFException when the file holds fewer than iTaille bytes. The buffer is
	 * then filled with '?', so callers always get iTaille bytes.
	 */
	public static  byte[] extraitDebut (File f, int iTaille)
	{
		byte[] buffer = new byte[iTaille];
		InputStream is = null;
		DataInputStream in;
		try
		{
			is = new FileInputStream (f);
			in = new DataInputStream (is);
			in.readFully (buffer);
			in.close ();
			is.close ();
		}
		catch (IOException e)
		{
			for (int i=0; i<iTaille; i++)
			{
				buffer[i]= (byte)'?';
			}
			e.printStackTrace ();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close ();
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		}
		return(buffer);
	}
	
	
	public static String devineExtention(File f)
	{
		return (getExtension(f));
	}

		
	public static void serializeJSON(File f, JSONObject jso) throws IOException
	{
		setFile(f, jso.toString());
	}

	public static JSONObject deserializeJSON(File f) throws JSONException, IOException
	{
		return new JSONObject(getStringFromFile (f));
	}
	
	
}
