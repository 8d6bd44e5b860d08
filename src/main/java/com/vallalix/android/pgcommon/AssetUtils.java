/*
 * Opens files from the app's assets folder through the context's AssetManager. It returns either a
 * raw stream tagged with the asset name or the asset decoded into a Drawable.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
   /**
    * Wraps an asset stream only so toString names the asset; skip and available are not
    * forwarded.
    */
   public static class NamedAssetInputStream extends InputStream {
	   private String name;
	   private InputStream underlying;
	   
	   public NamedAssetInputStream(String name, InputStream underlying) {
		   this.name = name;
		   this.underlying = underlying;
	   }

		@Override
		public int read() throws IOException {
			return underlying.read();
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			return underlying.read(buffer);
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			return underlying.read(buffer, offset, length);
		}
		
		@Override
		public void close() throws IOException {
			underlying.close();
		}
		
		@Override
		public String toString() {
			// Prints as, for example, <NamedAssetInputStream: close.png>.
			return String.format("<%s: %s>", this.getClass().getSimpleName(), name);
		}
   }
   
	public static Drawable loadDrawableAsset(Context context, String assetName){
		InputStream asset = getAssetStream(context, assetName);
		// The asset name is passed as the drawable's source name. The stream is closed right after
		// decoding, and a close failure is ignored because the drawable is already built.
		Drawable d = Drawable.createFromStream(asset, assetName);
		try {
			asset.close();
		} catch (IOException e) {
			// Intentional - dispose of it if it's still around
		}
	    return d; 
	}
	
	public static InputStream getAssetStream(Context context, String assetName) {
	    try {
	    	AssetManager assetManager = context.getAssets();
			return new NamedAssetInputStream(assetName, assetManager.open(assetName));
		} catch (IOException e) {
			// A missing or unreadable asset surfaces as an unchecked RuntimeException, so callers
			// such as loadDrawableAsset need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
