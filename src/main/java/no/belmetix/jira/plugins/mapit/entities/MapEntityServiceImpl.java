/*
 * Active Objects implementation of the map entity service. add creates and saves a row, and all
 * loads every row and sorts it. delete and update call all, scan for the row whose ID matches, and
 * act only when one is found. Each operation logs its arguments at debug level.
 */
package no.belmetix.jira.plugins.mapit.entities;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
  *  Active Objects backed MapEntityService.
  *  Attributes : mapId -> Map ID, name -> Name, type -> type of map,
  *  		      sourceUrl -> source URL, show -> whether the map is shown, options -> map options
 */
public class MapEntityServiceImpl implements MapEntityService
{
  private Logger log = Logger.getLogger(MapEntityServiceImpl.class);
	private final ActiveObjects ao;

  public MapEntityServiceImpl(ActiveObjects ao)
  {
    // A null ActiveObjects fails here with a NullPointerException, so later calls use ao without
    // checks.
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public MapEntity add(String mapId, String name, String type, String sourceUrl,
	  boolean show, String options) {
    // create inserts the row at once; the setters below change only the entity until save() writes
    // them. The API key is not set here.
    MapEntity mapEntity = ao.create(MapEntity.class);
    mapEntity.setMapId(mapId);
    mapEntity.setName(name);
    mapEntity.setType(type);
    mapEntity.setSourceUrl(sourceUrl);
    mapEntity.setShow(show);
    mapEntity.setOptions(options);
    mapEntity.save();
    
    if (log.isDebugEnabled()) {
		log.debug("MapEntity.add " + " mapId["+mapId+"], name["+
		          name+"], type["+type+"], sourceUrl["+sourceUrl+"], show["+show+"], options["+
		          options+"] ");
	}
    
    return mapEntity;
  }

  /**
   * Return all map object entities, sorted by ID
   * 
   */
  @Override
  public List<MapEntity> all()
  {
    ArrayList<MapEntity> list = Lists.newArrayList(ao.find(MapEntity.class));
    
    // Sorts ascending by the absolute value of the ID; for example, IDs 5, 2, 9 come back as 2, 5,
    // 9.
    Collections.sort(list, new Comparator<MapEntity>(){
    	 @Override
    	 public int compare(MapEntity o1, MapEntity o2) {
    		 Integer d1 = Math.abs(o1.getID());	
    		 Integer d2 = Math.abs(o2.getID());
    		 return d1.compareTo(d2);
    	 }
    	});
    if (log.isDebugEnabled()) {
		log.debug("MapEntity.all");
	}
    
    return list;
  }
 
  @Override
  public void delete(int id) {
	  MapEntity forDeleteEntity = null;
	  // Scans the whole sorted list instead of querying by ID; an unknown ID deletes nothing and
	  // raises no error.
	  List<MapEntity> list = all();
	  for (MapEntity mapEntity : list) {
		  if (id==mapEntity.getID()){
			  forDeleteEntity = mapEntity;
			  break;
		  }
	  }
	  if (forDeleteEntity != null) {
		  ao.delete(forDeleteEntity);
	  }
	  if (log.isDebugEnabled()) {
			log.debug("MapEntity.delete id["+id+"]");
		}
  }
  
  @Override
  public void deleteAll() {
	  List<MapEntity> list = all();
	  for (MapEntity mapEntity : list) {
		ao.delete(mapEntity);
	  }
	  if (log.isDebugEnabled()) {
			log.debug("MapEntity.deleteAll");
		}
  }
  
  @Override
  public MapEntity update (int id,String mapId,String name,String type,String sourceUrl,boolean show,String options) {
	  MapEntity forUpdateEntity = null;
	  List<MapEntity> list = all();
	  for (MapEntity mapEntity : list) {
		  // Uses the same lookup as delete: the first row whose ID equals id is chosen.
		  if (id==mapEntity.getID()){
			  forUpdateEntity = mapEntity;
			  break;
		  }
	  }
	  // All six fields are overwritten, null values included, and only save() persists them.
	  if (forUpdateEntity != null) {
		  forUpdateEntity.setMapId(mapId);
		  forUpdateEntity.setName(name);
		  forUpdateEntity.setType(type);
		  forUpdateEntity.setSourceUrl(sourceUrl);
		  forUpdateEntity.setShow(show);
		  forUpdateEntity.setOptions(options);
		  forUpdateEntity.save();
	  }
	  if (log.isDebugEnabled()) {
			log.debug("MapEntity.update id[" + id + "], mapId[" + mapId + "], name["+name+"], type["+type+
                        "], sourceUrl["+sourceUrl+"], show[" + show + "], options=[" + options + "] ");
		}
	  // Returns the saved entity, or null when no row had the given ID.
	  return forUpdateEntity;
  }
}
