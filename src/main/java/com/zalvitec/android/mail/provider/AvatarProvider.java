/*
 * Serves stored avatar images to other components through content URIs of the form
 * base/accountUuid/id/option. openFile takes the first two path segments and resolves the id to a
 * file in a fixed avatar directory. It rejects names that resolve outside that directory or do not
 * exist, and returns a read-only descriptor. A thumbnail path would instead decode the image,
 * scale it and cache it as a PNG in the cache directory. query answers with a single-row cursor
 * built from the URI, getType reports a type only for the THUMBNAIL option, onCreate clears
 * leftover .tmp cache files, and insert, update and delete change nothing.
 */
package com.zalvitec.android.mail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zalvitec.android.bizbean.mail.AttachmentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.james.mime4j.util.MimeUtil;

public class AvatarProvider extends ContentProvider {

	final public static Uri contentUri = Uri.parse("content://com.zalvitec.android.messenger.provider.Avatar");
	
	private static final String[] DEFAULT_PROJECTION = new String[] {
		"_id", "_data" };
	
	/**
	 * Returns null instead of propagating when decoding fails or runs out of memory, so callers
	 * only need a null check.
	 */
	private Bitmap decodeBitmap(final InputStream is)
	{
		Bitmap result = null;
		try
		{
			result = BitmapFactory.decodeStream(is);
		}
		catch(final OutOfMemoryError e)
		{
			result = null;
		}
		catch(final Exception e)
		{
			result = null;
		}
		
		return result;
	}
	
	private Bitmap decodeIfImage( final String type, final InputStream in )
	{
		return MimeUtil.isSameMimeType(type, "image/*") ? decodeBitmap(in) : null;
	}
	
	/**
	 * The third segment is what getType reads as its option flag, so these RAW URIs get no type
	 * from it.
	 */
	public static Uri avatarUriForId( final String accountUuid, final long id )
	{
		return buildAvatarUri(accountUuid, id, true);
	}
	
	private static Uri buildAvatarUri( final String accountUuid, final long id, final boolean raw )
	{
		return contentUri.buildUpon().appendPath(accountUuid).appendPath(Long.toString(id)).appendPath((raw) ? "RAW" : "VIEW").build();
	}
	
	/**
	 * Builds a URI with no option segment; openFile and query read only the first two segments.
	 */
	public static Uri avatarUriForName( final String accountUuid, final String name )
	{
		return contentUri.buildUpon().appendPath(accountUuid).appendPath(name).build();
	}
	
	/**
	 * For example, account "a1" and id "7" give thmb_a1_7.tmp; the .tmp suffix is what onCreate
	 * matches when it clears the cache.
	 */
	private static File thumbnailCacheFile( final Context context, final String accountUuid, final String cacheId )
	{
		String name = null;
		name = "thmb_"+accountUuid+"_"+cacheId+".tmp";
		final File downloadDir = context.getCacheDir();
		
		return new File(downloadDir, name);
	}
	
	/**
	 * Only the option flag decides the result: THUMBNAIL gives image/png, and every other value,
	 * including RAW and VIEW, gives null. The account and attachment ids are ignored.
	 */
	private String getMimeType( final String accountUuid, final String attachmentUuid, final String optionsFlags )
	{
		String type = null;
		
		if("THUMBNAIL".equals(optionsFlags)) type = "image/png";
		
		return type;
	}
	
	/**
	 * Throws FileNotFoundException carrying the absolute path when the id resolves outside the
	 * avatar directory or names no existing file, so callers get either an existing file inside it
	 * or an exception.
	 */
	private File getAvatarFile( final String accountUuid, final String attachmentUuid ) throws FileNotFoundException
	{
		File dir = null;
		dir = new File("/data/data/com.zalvitec.android.messenger/databases/zalvitec.db_ava");
		final File file = new File(dir, attachmentUuid);
		if(!isInsideDirectory(dir, file))
			throw new FileNotFoundException(file.getAbsolutePath());
		if(!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		return file;
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test; an I/O
	 * error while resolving counts as outside.
	 */
	private static boolean isInsideDirectory( final File dir, final File file )
	{
		try
		{
			// The trailing separator stops a sibling such as "zalvitec.db_ava2/x" from matching by
			// prefix, and also rejects the directory itself.
			final String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(final IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Nothing is removed; the result is always 0.
	 */
	@Override
	public int delete( final Uri uri, final String selection, final String[] selectionArgs )
	{
		return 0;
	}
	
	@Override
	public String getType( final Uri uri )
	{
		// Segments come in the order account, file id and option flag, as buildAvatarUri writes
		// them.
		final List<String> segments = uri.getPathSegments();
		final String accountUuid = segments.get(0);
		final String file = segments.get(1);
		final String optionsFlags = segments.get(2);
		
		return getMimeType(accountUuid, file, optionsFlags);
	}
	
	@Override
	public Uri insert( final Uri uri, final ContentValues values )
	{
		return null;
	}
	
	/**
	 * Deletes every .tmp file in the cache directory, which drops thumbnails cached by earlier
	 * runs and keeps other files; a null directory or listing skips the sweep.
	 */
	@Override
	public boolean onCreate()
	{
		final File dir = getContext().getCacheDir();
		if(dir != null)
		{
			String name = null;
			File file = null;
			final File[] files = dir.listFiles();
			if(files != null)
			{
				for(final File element : files)
				{
					file = element;
					name = file.getName();
					if(name.endsWith(".tmp"))
						file.delete();
				}
			}
		}
		
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile( final Uri uri, final String mode ) throws FileNotFoundException
	{
		final List<String> segments = uri.getPathSegments();
		
		final String accountUuid = segments.get(0);
		final String file = segments.get(1);
		// The thumbnail branch is never taken: options are always empty here
		final String optionsFlags = "";
		
		// Width and height are read from segments 3 and 4 only on the thumbnail path.
		int width = 0;
		int height = 0;
		
		File cacheFile = null;
		if("THUMBNAIL".equals(optionsFlags))
		{
			width = Integer.parseInt(segments.get(3));
			height = Integer.parseInt(segments.get(4));
			
			cacheFile = thumbnailCacheFile(getContext(), accountUuid, file);
			// An existing cached thumbnail is reused as is; otherwise the source is decoded,
			// scaled to width by height with filtering, and written as PNG.
			if(!cacheFile.exists())
			{
				final String type = getMimeType(accountUuid, file, "VIEW");
				FileInputStream in = null;
				try
				{
					in = new FileInputStream(getAvatarFile(accountUuid, file));
					final Bitmap bitmap = decodeIfImage(type, in);
					// When decoding yields null no cache file is written, so the final open throws
					// FileNotFoundException.
					if(bitmap != null)
					{
						final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
						
						FileOutputStream out = null;
						try
						{
							out = new FileOutputStream(cacheFile);
							scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
						finally
						{
							if(out != null) out.close();
						}
					}
				}
				catch(final IOException e)
				{
					// An I/O failure while reading or writing returns null rather than a
					// descriptor.
					return null;
				}
				finally
				{
					try { if(in != null) in.close(); } catch(final IOException e){}
				}
			}
		}
		else
			cacheFile = getAvatarFile(accountUuid, file);
		
		// Both paths end here and open the chosen file read-only.
		return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public Cursor query( final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder )
	{
		String[] columns;
		if (projection == null)
		{
			columns = DEFAULT_PROJECTION;
		}
		else
		{
			columns = projection;
		}
		String accountUuid = null;
		List<String> segments = null;
		int i = 0;
		segments = uri.getPathSegments();
		accountUuid = segments.get(0);
		final String file = segments.get(1);
		// For example, "acc.db" becomes "acc".
		if (accountUuid.endsWith(".db"))
		{
			accountUuid = accountUuid.substring(0, accountUuid.length() - 3);
		}
		// A freshly constructed object supplies the name and size columns, so they do not come
		// from the stored file.
		final AttachmentInfo info = new AttachmentInfo();
		final MatrixCursor ret = new MatrixCursor(columns);
		final Object[] values = new Object[columns.length];
		// Each requested column is filled by its name, and unknown columns stay null. A null
		// projection yields one row of [file id, full URI string].
		for (i = 0; i < columns.length; i++)
		{
			final String column = columns[i];
			if ("_id".equals(column))
			{
				values[i] = file;
			}
			else if ("_data".equals(column))
			{
				values[i] = uri.toString();
			}
			else if ("_display_name".equals(column))
			{
				values[i] = info.getFileName();
			}
			else if ("_size".equals(column))
			{
				values[i] = info.getSize();
			}
		}
		ret.addRow(values);
		return ret;
	}
	
	@Override
	public int update( final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs )
	{
		return 0;
	}
	
}
