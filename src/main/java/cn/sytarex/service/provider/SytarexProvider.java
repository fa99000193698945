/*
 * Content provider front end that builds its routing tables once in onCreate. It gathers the
 * sub-providers of every service SytarexService reports as required, and assigns each one a
 * contiguous block of match codes starting at 1. It also collects their open helpers, call names
 * and batch codes into shared tables. Each request is then matched to a code, handed to that
 * code's sub-provider together with the helper it chooses, and answered by that sub-provider.
 * shutdown releases the sub-providers and helpers.
 */
package cn.sytarex.service.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import cn.sytarex.service.SytarexService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Routes each URI, batch and call to one sub-provider by its match code. Sub-providers come from
 * the services that SytarexService reports as required.
 */
public class SytarexProvider extends AbsContentProvider {

	private static final String LOG_TAG = "SytarexProvider";
	private static final String URI_PATH_CALL = "call";
	private static final int BASE_MATCH = 0;
	/**
	 * The call path gets code 0, and sub-provider codes begin at BASE_MATCH + 1, so the call path
	 * never routes to a sub-provider.
	 */
	private static final int CALL_MATCH = 0;
	
	/**
	 * Keyed by match code; filled for every code a sub-provider claims in registerMatch.
	 */
	private SparseArray<AbsSubProvider<SytarexProvider>> mMatchProviders;
	/**
	 * Only its size is consulted, in applyBatch.
	 */
	private SparseArray<AbsSubProvider<SytarexProvider>> mBatchProviders;
	private SparseArray<SQLiteOpenHelper> mOpenHelpers;
	/**
	 * Call method name mapped to the sub-provider that answers it.
	 */
	private HashMap<String, AbsSubProvider<SytarexProvider>> mCallProviders;
	
	private AbsSubProvider<SytarexProvider>[] mProviders;
	
	protected UriMatcher mURIMatcher;
	
	private static Uri sContentUri =  null;
	private static Uri sCallUri = null;
	
	public static Uri getContentUri() {
		if (sContentUri == null) {
			final String authority = getAuthority();
			sContentUri = Uri.parse("content://" + authority);
		}
		return sContentUri;
	}
	
	public static Uri getCallUri() {
		if (sCallUri == null) {
			sCallUri = Uri.withAppendedPath(getContentUri(), URI_PATH_CALL);
		}
		return sCallUri;
	}
	
	@SuppressWarnings("unchecked")
	private AbsSubProvider<SytarexProvider>[] getRequiredSubProvider(String authority) {
		final ArrayList<AbsSubProvider<SytarexProvider>> providers = new ArrayList<AbsSubProvider<SytarexProvider>>();
		final HashSet<String> services = SytarexService.getRequireServices(getContext());
		for (String service : services) {
			Collection<AbsSubProvider<SytarexProvider>> np = SytarexService.getSubProvider(service, this, authority);
			if (np != null) {
				providers.addAll(np);
			}
		}
		return providers.toArray(new AbsSubProvider[providers.size()]);
	}
	
	/**
	 * Built and cached on first use, with onCreate called once on each sub-provider per build;
	 * after shutdown clears the cache, the next call rebuilds it.
	 */
	private AbsSubProvider<SytarexProvider>[] getProviders(String authority) {
		if (mProviders == null) {
			mProviders = getRequiredSubProvider(authority);
			for (AbsSubProvider<SytarexProvider> provider : mProviders) {
				provider.onCreate();
			}
		}
		return mProviders;
	}

	@Override
	public boolean onCreate() {
		mMatchProviders = new SparseArray<AbsSubProvider<SytarexProvider>>();
		mBatchProviders = new SparseArray<AbsSubProvider<SytarexProvider>>();
		mOpenHelpers = new SparseArray<SQLiteOpenHelper>();
		mCallProviders = new HashMap<String, AbsSubProvider<SytarexProvider>>();
		
		String authority = getAuthority();
		AbsSubProvider<SytarexProvider>[] providers = getProviders(authority);
		if (mURIMatcher == null) {
			mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			mURIMatcher.addURI(authority, URI_PATH_CALL, CALL_MATCH);
			
			// Codes are handed out in blocks: a first sub-provider claiming 2 gets codes 1 and 2,
			// and the next gets codes from 3.
			int base = BASE_MATCH + 1;
			for (AbsSubProvider<SytarexProvider> provider : providers) {
				int count = provider.registerMatch(mURIMatcher, base);
				if (count > 0) {
					for (int i = base, len = base + count; i < len; ++i) {
						mMatchProviders.put(i, provider);
					}
					base += count;
				}
			}
		}
		// Every sub-provider is registered even when it claimed no codes. For a duplicate call
		// name or batch code, the later sub-provider replaces the earlier one.
		for (AbsSubProvider<SytarexProvider> provider : providers) {
			provider.registerSQLiteOpenHelper(mOpenHelpers);
			String[] callNames = provider.getCallMathed();
			if (callNames != null) {
				for (String name : callNames) {
					mCallProviders.put(name, provider);
				}
			}
			int[] batch = provider.getMatchForApplyBatch();
			if (batch != null) {
				for (int match : batch) {
					mBatchProviders.put(match, provider);
				}
			}
		}
		return true;
	}

	@Override
	public void shutdown() {
		// Sub-providers shut down before the helpers they registered are closed.
		if (mProviders != null) {
			for (AbsSubProvider<SytarexProvider> provider : mProviders) {
				provider.shutdown();
			}
			mProviders = null;
		}
		if (mOpenHelpers != null) {
			int len = mOpenHelpers.size();
			for (int i = 0; i < len; ++i) {
				mOpenHelpers.valueAt(i).close();
			}
			mOpenHelpers.clear();
			mOpenHelpers = null;
		}
		if (mCallProviders != null) {
			mCallProviders.clear();
			mCallProviders = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	@Override
	public String getType(Uri uri) {
		// A URI with no match gives -1, and the call path gives 0; neither has a sub-provider, so
		// both end in IllegalArgumentException.
		int math = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider =  mMatchProviders.get(math);
		if (provider != null) {
			return provider.getType(uri, math);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
				getContext().getPackageName() + ":" + LOG_TAG + ")");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(match);
		if (provider != null) {
			// The helper registered for the code may be swapped by the sub-provider for this URI
			// before query opens a readable database from it.
			SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
			return provider.query(helper, match, uri, projection, selection, selectionArgs, sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
				getContext().getPackageName() + ":" + LOG_TAG + ")");
	}

	@Override
	public Uri insertRow(Uri uri, ContentValues values) {
		int math = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(math);
		if (provider != null) {
			SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(math), math, uri);
			return provider.insert(helper, math, uri, values);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
				getContext().getPackageName() + ":" + LOG_TAG + ")");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] whereArgs) {
		int match = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(match);
		if (provider != null) {
			SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
			return provider.update(helper, match, uri, values, selection, whereArgs);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
				getContext().getPackageName() + ":" + LOG_TAG + ")");
	}
	
	/**
	 * Returns the registered helper without the getRealHelper substitution.
	 */
	public SQLiteOpenHelper getOpenHelper(int match) {
		return mOpenHelpers.get(match);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(match);
		if (provider != null) {
			SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
			return provider.delete(helper, match, uri, selection, selectionArgs);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
				getContext().getPackageName() + ":" + LOG_TAG + ")");
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		int match = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(match);
		// An unknown URI throws FileNotFoundException here, rather than IllegalArgumentException.
		if (provider == null) {
			throw new FileNotFoundException("Unknown URI: " + uri + " from (" + 
					getContext().getPackageName() + ":" + LOG_TAG + ")");
		}
		return provider.openAssetFile(match, uri, mode);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = mURIMatcher.match(uri);
		AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(match);
		if (provider != null) {
			// Sub-providers that do not opt in for this code fall back to the superclass
			// implementation.
			if (!provider.isSupportBulkInsert(match)) {
				return super.bulkInsert(uri, values);
			}
			SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
			return provider.bulkInsert(helper, match, uri, values);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
				getContext().getPackageName() + ":" + LOG_TAG + ")");
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// With no batch codes declared by any sub-provider, the superclass handles the whole list.
		// Otherwise every operation is routed by its own URI, not only operations on the declared
		// codes.
		if (mBatchProviders.size() <= 0) {
			return super.applyBatch(operations);
		}
		
		final int numOperations = operations.size();
		// All runs share this array, and each run writes its results at its own offset.
		final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        final ArrayList<ContentProviderOperation> unbatchOpers = new ArrayList<ContentProviderOperation>(numOperations);
        
        int unbatchOffset = 0;
        AbsSubProvider<SytarexProvider> currentBatchProvider = null;
        SQLiteOpenHelper currentOpenHelper = null;
		for (int i = 0; i < numOperations; i++) {
			final ContentProviderOperation oper = operations.get(i);
			final Uri uri = oper.getUri();
			final int match = mURIMatcher.match(uri);
			AbsSubProvider<SytarexProvider> provider = mMatchProviders.get(match);
			if (provider == null) {
				// An unroutable URI throws here, after earlier runs have already been applied.
				throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + 
						getContext().getPackageName() + ":" + LOG_TAG + ")");
			}
			SQLiteOpenHelper helper = provider.getRealHelper(mOpenHelpers.get(match), match, uri);
			// A run ends when the provider or the helper changes. For example, operations routed
			// as P/H, P/H, Q/H give P two operations at offset 0, filling results 0 and 1, and
			// then Q one operation at offset 2.
			if (currentBatchProvider != provider || currentOpenHelper != helper) {
				if (!unbatchOpers.isEmpty()) {
					currentBatchProvider.applyBatch(currentOpenHelper, unbatchOpers, results, unbatchOffset);
		            unbatchOffset += unbatchOpers.size();
					unbatchOpers.clear();
				}
				currentBatchProvider = provider;
				currentOpenHelper = helper;
			}
			unbatchOpers.add(oper);
		}
		// Flushes the last run, which the loop never closes itself.
		if (!unbatchOpers.isEmpty()) {
			currentBatchProvider.applyBatch(currentOpenHelper, unbatchOpers, results, unbatchOffset);
		}
		return results;
	}
	
	@Override
	public Bundle call(String methed, String arg, Bundle extras) {
		// The lookup is by name alone; arg and extras pass through unchanged.
		AbsSubProvider<SytarexProvider> provider = mCallProviders.get(methed);

		if (provider != null) {
			return provider.call(methed, arg, extras);
		}
		
		throw new IllegalArgumentException("Unknown method: " + methed);
	}
	
	@Override
	protected boolean isCall(Uri uri) {
		return mURIMatcher.match(uri) == CALL_MATCH;
	}
}
