/*
 * ORMLite helper for the local SQLite database holding Receta and NeveraItem rows. The constructor
 * fixes the file name and schema version. onCreate builds both tables, and onUpgrade discards and
 * rebuilds them. The getters hand out DAOs created once and reused.
 */
package es.caltafen.android.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import es.caltafen.android.model.NeveraItem;
import es.caltafen.android.model.Receta;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper
{
    private RuntimeExceptionDao<Receta, Integer> recetaDao;
    private RuntimeExceptionDao<NeveraItem, Integer> neveraDao;

    public DBHelper(Context context) {
        // Raising the version number (2 here) makes existing installs run onUpgrade on their next
        // open.
        super(context, "recetas.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Receta.class);
            TableUtils.createTable(connectionSource, NeveraItem.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Upgrading keeps no data: both tables are dropped, ignoring errors if they are
            // missing, then recreated empty through onCreate.
            TableUtils.dropTable(connectionSource, Receta.class, true);
            TableUtils.dropTable(connectionSource, NeveraItem.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Created lazily on the first call and cached in the field, so later calls return the same
     * DAO.
     */
    public RuntimeExceptionDao<Receta, Integer> getRecetaDao() {
        if (recetaDao == null) {
            recetaDao = getRuntimeExceptionDao(Receta.class);
        }
        return recetaDao;
    }

    public RuntimeExceptionDao<NeveraItem, Integer> getNeveraDao() {
        if (neveraDao == null) {
            neveraDao = getRuntimeExceptionDao(NeveraItem.class);
        }
        return neveraDao;
    }
}
