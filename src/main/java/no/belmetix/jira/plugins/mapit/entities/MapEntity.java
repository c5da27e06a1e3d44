/*
 * Active Objects entity for one configured map, holding its map ID, name, type, source URL, API
 * key, visibility flag and options text. Preload makes all these columns load eagerly with each
 * row.
 */
package no.belmetix.jira.plugins.mapit.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface MapEntity extends Entity
{
    String getMapId();

    void setMapId(String mapId);

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    String getSourceUrl();

    @StringLength(StringLength.UNLIMITED)
    void setSourceUrl(String sourceUrl);
    
    String getApiKey();
    
    void setApiKey(String apiKey);
    
    boolean isShow();
    
    void setShow(boolean show);

    String getOptions();

    @StringLength(StringLength.UNLIMITED)
    void setOptions(String options);
}
