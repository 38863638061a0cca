/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag in a ThreadLocal.
 */
package net.mivorio.dev260045.app790948;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

	/** Per-thread transaction flag */
	private final ThreadLocal< Boolean > inTransaction = new ThreadLocal< Boolean >();
}
