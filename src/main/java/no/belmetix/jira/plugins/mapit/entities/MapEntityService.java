/*
 * Transactional contract for creating, listing, updating and deleting stored map entities. Each
 * method runs inside an Active Objects transaction, and rows are addressed by their numeric entity
 * ID.
 */
package no.belmetix.jira.plugins.mapit.entities;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * Service to interact with Map object entities in the database.
 */
@Transactional
public interface MapEntityService
{
  MapEntity add(String mapId, String name, String type, String sourceUrl,boolean show, String options);

  List<MapEntity> all();
  
  public void delete(int id);
  
  public void deleteAll();
  
  public MapEntity update (int id,String mapId,String name,String type,String sourceUrl,boolean show,String options);
}
