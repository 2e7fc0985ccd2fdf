/*
 * Recipe entity stored by ORMLite in the "receta" table and filled by Jackson from the recipe
 * JSON. Multi-valued data (categories, tags, ingredients, photo URLs) is kept as one ";"-separated
 * string per column. The AsList helpers split that string on demand, so those columns must be
 * non-null before calling them. Identity rests on id alone: equals, hashCode and compareTo all use
 * it, so recipes sort by id and duplicates by id collapse in hash sets.
 */
package es.caltafen.android.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "receta")
public class Receta implements Comparable<Receta>
{
    /**
     * Primary key and the only field behind equals, hashCode and compareTo.
     */
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String nombre;
    @DatabaseField
    public String autor;
    @DatabaseField
    public String categorias; //Lista con p.e. "Cocido;comida"
    @DatabaseField
    public String tags; //Lista con p.e. "Microondas;Navideña"
    /**
     * ORMLite fills this field directly, so values read from the database never pass through the
     * range check in setDificultad.
     */
    @DatabaseField
    public Integer dificultad; //De 1 a 5
    @DatabaseField
    public Integer digestion; //Nivel de digestion
    @DatabaseField
    public String tiempo; //Ej: "2 horas", "20 minutos"
    @DatabaseField
    public String cantidad; //Ej: "2 personas", "1 unidad", "20 barras de pan".
    @DatabaseField
    public String precio; //Ej: "1.50 euros", "25 euros"
    @DatabaseField
    public String ingredientes; //Ej: "500g de harina;3 huevos;Una pizca de sal"
    @DatabaseField
    public String introduccion;
    @DatabaseField
    public String preparacion;
    @DatabaseField
    public String fecha;
    /**
     * The JSON key is "timestamp"; the database column keeps the field name.
     */
    @JsonProperty("timestamp")
    @DatabaseField
    public Long ultimaEdicion;
    @DatabaseField
    public String miniatura; //Miniatura para la lista
    @DatabaseField
    public String fotos; //Urls a las fotos separadas por ";"
    @DatabaseField
    public String enlaceWeb; //Url al blog
    @DatabaseField
    public boolean favorita = false;
    @DatabaseField
    public boolean aprobada;

    /**
     * Prefixes each ingredient with "- " and joins them with newlines, with no trailing one: "500g
     * de harina;3 huevos" gives "- 500g de harina\n- 3 huevos". An empty string still yields one
     * entry, "- ".
     */
    public String getIngredientesFormatted() {
        StringBuilder sb=new StringBuilder();
        Iterator<String> iter = this.getIngredientesAsList().iterator();
        while (iter.hasNext()) {
            sb.append("- "+iter.next());
            if (iter.hasNext()){
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public String getTiempoShort(){
        // Order matters: "horas" is replaced before "hora", so "2 horas" becomes "2 h" rather than
        // "2 hs"; "20 minutos" becomes "20 min".
        return getTiempo().replace("minutos", "min").replace("horas", "h").replace("hora", "h");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getAutor() {
        return autor;
    }

    public void setAutor(String autor) {
        this.autor = autor;
    }

    public String getCategorias() {
        return categorias;
    }

    public List<String> getCategoriasAsList() {
        // String.split drops trailing empty parts, so "Cocido;comida;" gives two items. The
        // returned list is fixed-size and backed by the array, so add or remove throws.
        String[] cats = categorias.split(";");
        return Arrays.asList(cats);
    }

    public void setCategorias(String categorias) {
        this.categorias = categorias;
    }

    public String getTags() {
        return tags;
    }

    public List<String> getTagsAsList() {
        String[] partes = tags.split(";");
        return Arrays.asList(partes);
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Integer getDificultad() {
        return dificultad;
    }

    public void setDificultad(Integer dificultad) {
        // Rejects values outside 1..5 before assigning, leaving the previous value intact; the
        // message names the recipe through toString.
        if (dificultad < 1 || dificultad > 5) {
        throw new IllegalArgumentException("("+this.toString()+") La dificultad debe estar comprendida entre 1 y 5");
        }
        this.dificultad = dificultad;
    }

    public Integer getDigestion() {
        return digestion;
    }

    public void setDigestion(Integer digestion) {
        this.digestion = digestion;
    }

    public String getTiempo() {
        return tiempo;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }

    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public String getIngredientes() {
        return ingredientes;
    }

    public List<String> getIngredientesAsList() {
        // Entries keep any surrounding spaces; getIngredientesFormatted builds its text from this
        // list.
        String[] partes = ingredientes.split(";");
        return Arrays.asList(partes);
    }

    public void setIngredientes(String ingredientes) {
        this.ingredientes = ingredientes;
    }

    public String getIntroduccion() {
        return introduccion;
    }

    public void setIntroduccion(String introduccion) {
        this.introduccion = introduccion;
    }

    public String getPreparacion() {
        return preparacion;
    }

    public void setPreparacion(String preparación) {
        this.preparacion = preparación;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public Long getUltimaEdicion() {
        return ultimaEdicion;
    }

    public void setUltimaEdicion(Long ultimaEdicion) {
        this.ultimaEdicion = ultimaEdicion;
    }

    public String getMiniatura() {
        return miniatura;
    }

    public void setMiniatura(String miniatura) {
        this.miniatura = miniatura;
    }

    public String getFotos() {
        return fotos;
    }

    public List<String> getFotosAsList() {
        // Unlike the other list helpers, each URL is trimmed, so "a.jpg; b.jpg" yields "a.jpg" and
        // "b.jpg". The result is a mutable ArrayList.
        String[] partes = fotos.split(";");
        ArrayList<String> res = new ArrayList<>(partes.length);
        for (String foto : partes) {
            res.add(foto.trim());
        }
        return res;
    }

    public void setFotos(String fotos) {
        this.fotos = fotos;
    }
    public String getEnlaceWeb() {
        return enlaceWeb;
    }
    public void setEnlaceWeb(String enlaceWeb) {
        this.enlaceWeb = enlaceWeb;
    }

    public boolean isFavorita() {
        return favorita;
    }

    public void setFavorita(boolean favorita) {
        this.favorita = favorita;
    }

    public void setAprobada(boolean aprobada) {
        this.aprobada = aprobada;
    }

    @Override
    public String toString() {
        // Returns only the name, which is null if nombre was never set.
        return getNombre();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the id only, matching equals; a null id hashes to 31.
        return prime + ((id == null) ? 0 : id.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not a Receta, including null, compares unequal; otherwise ids are
        // compared with String.equals.
        Receta other = null;
        if (obj instanceof Receta){
            other = (Receta)obj;
        }
        if (other == null) {
            return false;
        }
        return id.equals(other.id);
        }

    @Override
    public int compareTo(Receta receta) {
        // Orders by id in String natural order, so "10" sorts before "9"; consistent with equals.
        return this.getId().compareTo(receta.getId());
        }
}
