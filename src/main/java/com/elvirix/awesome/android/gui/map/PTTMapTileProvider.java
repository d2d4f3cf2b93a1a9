/*
 * Supplies osmdroid map tiles by asking the connected PTT client for each tile instead of
 * downloading it over HTTP. The tile source is kept in an atomic reference, so the loader threads
 * always read the current source. For each tile index, loadTile builds a tile request from x, y,
 * zoom and the client's geo layer, and sends it. It copies the returned image bytes into memory,
 * optionally writes them to the filesystem cache, and decodes them with the tile source. Whenever
 * there is no source, no client, an error response code or an exception, null comes back and the
 * tile stays unloaded.
 */
package com.elvirix.awesome.android.gui.map;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;

public class PTTMapTileProvider extends MapTileModuleProviderBase
{
	private final String TAG = getClass().getSimpleName();

	private final AtomicReference<ITileSource> mTileSource = new AtomicReference<ITileSource>();

	private final IFilesystemCache mFilesystemCache;

	private MyTileLoader tileLoader = null;

	public PTTMapTileProvider(final ITileSource aTileSource, final IFilesystemCache pFilesystemCache)
	{
		// The base class takes a thread pool size of 4 and a pending queue size of 10.
		super(4, 10);
		mFilesystemCache = pFilesystemCache;
		setTileSource(aTileSource);
	}

	@Override
	public int getMaximumZoomLevel()
	{
		final ITileSource tileSource = mTileSource.get();
		// With no tile source set, the zoom limit falls back to the tile system's global maximum.
		return tileSource != null ? tileSource.getMaximumZoomLevel() : TileSystem.getMaximumZoomLevel();
	}

	@Override
	public int getMinimumZoomLevel()
	{
		final ITileSource tileSource = mTileSource.get();
		return tileSource != null ? tileSource.getMinimumZoomLevel() : 0;
	}

	@Override
	public String getName()
	{
		return "PTTMapSupplier";
	}

	@Override
	public String getThreadGroupName()
	{
		return getName() + "ThreadGroup";
	}

	@Override
	public void setTileSource(final ITileSource pTileSource)
	{
		mTileSource.set(pTileSource);
	}

	@Override
	public TileLoader getTileLoader()
	{
		// The loader is created on first request and the same instance is returned afterwards.
		if (tileLoader == null)
			tileLoader = new MyTileLoader();

		return tileLoader;
	}

	@Override
	public boolean getUsesDataConnection()
	{
		// True tells osmdroid that this module needs network access, since every tile travels
		// through the PTT client.
		return true;
	}

	public class MyTileLoader extends MapTileModuleProviderBase.TileLoader
	{
		@Override
		public Drawable loadTileIfReachable(long pMapTileIndex) throws CantContinueException
		{
			// Unreachable tiles are skipped without sending any request.
			if (!isTileReachable(pMapTileIndex))
				return null;

			return loadTile(pMapTileIndex);
		}

		@Override
		public Drawable loadTile(final long pMapTileIndex) throws CantContinueException
		{
			OutputStream out = null;
			final ITileSource tileSource = mTileSource.get();
			PTTMapResponse packet = null;

			if (tileSource == null)
				return null;

			// client ready?
			PTTClient pttClient = PTTService.getInstance().getClient();

			if (pttClient == null)
				return null;

			// tile request
			Tile t = new Tile(MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex), MapTileIndex.getZoom(pMapTileIndex), pttClient.getGeoLayer());

			// Packet is declared outside the try block so that the finally block can close its
			// data stream.
			try
			{
				// requesting map tile over PTT_MAP request
				packet = (PTTMapResponse) pttClient.sendRequest(new PTTMapRequest(t, null));

				if (packet.getData() != null)
				{
					// Response code 2 is treated as an error; every other code with data present
					// is decoded as an image.
					if (packet.getResponsecode() != 2)
					{
						// Deserialize the picture
						final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
						out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);

						StreamUtils.copy(packet.getData(), out);
						out.flush();

						// The stream is buffered into a byte array because it must be read twice,
						// once by the cache and once by the decoder.
						final byte[] data = dataStream.toByteArray();
						final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

						if (mFilesystemCache != null)
						{
							mFilesystemCache.saveFile(tileSource, pMapTileIndex, byteStream, 8000L);
							// Saving consumed the stream, so reset rewinds it to position 0 before
							// decoding.
							byteStream.reset();
						}

						// Create the drawable from the serialized bitmap
						return tileSource.getDrawable(byteStream);
					}
					else
						Log.e(TAG, "response is not valid, responsecode error");
				}
			}
			catch (IOException e)
			{
				// tile stays unloaded
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// Restores the interrupt flag so that the tile thread can still see it was
				// interrupted.
				Thread.currentThread().interrupt();
			}
			catch (BitmapTileSourceBase.LowMemoryException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(TAG, "IllegalArgumentEx in decoding map tile, responsecode " + packet.getResponsecode() + " packet " + packet.toString());
			}
			finally
			{
				// closing streams and ptt reply resources
				if (packet != null)
				{
					// Response data and the copy stream are closed on every path, including the
					// success return.
					if (packet.getData() != null)
						StreamUtils.closeStream(packet.getData());
				}

				StreamUtils.closeStream(out);
			}

			// Reached on every failure path; osmdroid treats null as a tile not loaded.
			return null;
		}
	}

}
