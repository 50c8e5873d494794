/*
 * Pairs a name with an Image and loads images from three places: HTTP URLs, application resources,
 * and files held by RecordStoreCache. loadWithPrefix and loadFromCache wrap the Image that
 * loadImage or the cache gives them. Any failure comes back as null rather than an exception.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class NamedImage
{
	/**
	 * Имя изображения и само изображение
	 */
	public String name = null;
	public Image image = null;
	public boolean loaded = false;
	
	private NamedImage()
	{
	}

	/**
	 * Конструктор
	 */
	public NamedImage(String s, Image i)
	{
		name = s;
		image = i;
	}

	/**
	 * Функция для загрузки картинки
	 */
	public static NamedImage loadWithPrefix(String prefix, String imageName)
	{
		// The prefix is used only for the lookup. The NamedImage keeps the bare imageName.
		String full = imageName;
		
		if (null != prefix)
			full = prefix + full;

		Image i = loadImage(full);
		
		// if image couldn't be loaded
		if (null == i)
			return null;

		return new NamedImage(imageName, i);
	}

	public final String toString()
	{
    	return "name: " + name + ", image: " + image;
	}

	public static NamedImage loadFromCache(String fileName)
	{
		try
		{
			byte[] img = RecordStoreCache.loadFile(fileName);
			
			if (null == img)
				return null;

			// Any exception, including image data createImage can't decode, yields null.
			return new NamedImage(fileName, Image.createImage(img, 0, img.length));
		}
		catch (Exception fnfe)
		{
			return null;
		}
	}
	
	public static Image loadImage(String fileName)
	{
		InputStream inputStream = null;
		HttpConnection conn = null;
		Image result = null;
		
		if (null == fileName)
			return null;
		
		try
		{
			// This branch also matches "https" and any other name that begins with "http".
			if (fileName.startsWith("http"))
			{
				conn = (HttpConnection)Connector.open(fileName);
				inputStream = conn.openInputStream();
				result = Image.createImage(inputStream);
				conn.close();
				inputStream.close();
				return result;
			}
			else
			{
            	// A relative name such as "icon.png" is tried first as "/res/icon.png" and then as
            	// "/icon.png".
            	String nameToLookFor = "";
            	
				// append /res to filename
				String prefix = "/res";
				
				// be sure to get absolute filename
				if (fileName.startsWith("/"))
					nameToLookFor = prefix + fileName;
				else
					nameToLookFor = prefix + "/" + fileName;
	
				inputStream = App.instance.getClass().getResourceAsStream(nameToLookFor);
				
				if (null == inputStream)				
					inputStream = App.instance.getClass().getResourceAsStream("/" + fileName);
				
				if (null == inputStream)
					return null;
					
				// result is assigned only if createImage succeeds, so the catch below returns null
				// when decoding throws.
				result = Image.createImage(new DataInputStream(inputStream));
				return(result);
			}
		}
		catch (Exception fnfe)
		{
			// an image loaded before closing the connection failed is still returned
			return result;
		}
		finally
		{
			try
			{
				if (null != inputStream)
					inputStream.close();
				if (null != conn)
					conn.close();
			}
			catch (Exception e)
			{}
		}
	}
}
