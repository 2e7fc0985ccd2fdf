package es.caltafen.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Ingrediente que el usuario tiene en la nevera.
 */
@DatabaseTable(tableName = "nevera")
public class NeveraItem
{
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public String nombre;

    /**
     * ORMLite needs the no-argument constructor to build rows read from the database.
     */
    public NeveraItem() {
    }

    public NeveraItem(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }
}
