/*
 * Holds the names and limits shared by the space modules: campuses, structures, buildings,
 * non-buildings, floors, rooms and room partitions. The SpaceOperation and SpaceDefaultModules
 * enums translate between a module name such as space_floor and an operation name such as floors.
 * They also list the child operations each module offers and give each module's parent and default
 * module. Every lookup compares against enum name() strings, so callers pass and receive plain
 * strings. The remaining constants name layouts, relationships, field groups, icon files and
 * display-text keys, and as interface fields they are implicitly public, static and final.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SpaceConstants {
    /**
     * Each constant's name() is the operation string used in lookups. Campuses and allchilds
     * appear in no child-operation list below.
     */
    public enum SpaceOperation {
        campuses,structures,buildings,nonbuildings,floors,rooms,allchilds;
        public String getName(){
            return name();
        }
        /**
         * Returns the five child operations, leaving out campuses and allchilds, and holds the
         * same entries as getCampusOperations. Lists from Arrays.asList are fixed-size, so callers
         * cannot add or remove entries.
         */
        public static List<String> getAllOperations(){
            return Arrays.asList(structures.name(),buildings.name(),nonbuildings.name(),floors.name(),rooms.name());
        }
        public static List<String> getCampusOperations(){
            return Arrays.asList(structures.name(),buildings.name(),nonbuildings.name(),floors.name(),rooms.name());
        }
        /**
         * Structures and buildings offer the same children, floors and rooms, while floors offer
         * only rooms.
         */
        public static List<String> getStructureOperations(){
            return Arrays.asList(floors.name(),rooms.name());
        }
        public static List<String> getFloorOperations(){
            return Arrays.asList(rooms.name());
        }
        public static List<String> getBuildingOperations(){
            return Arrays.asList(floors.name(),rooms.name());
        }
        /**
         * Maps a module name to the operations for its children; space_building, for example,
         * gives [floors, rooms]. space_nonbuilding, space_room and any unknown name give an empty
         * list. A null name throws NullPointerException because equals is called on it.
         */
        public static List<String> getOperations(String oprName){
            if(oprName.equals(SpaceDefaultModules.space_campus.name())){
                return getCampusOperations();
            }
            else if(oprName.equals(SpaceDefaultModules.space_structure.name())){
                return getStructureOperations();
            }
            else if(oprName.equals(SpaceDefaultModules.space_building.name())){
                return getBuildingOperations();
            }
            else if(oprName.equals(SpaceDefaultModules.space_floor.name())){
                return getFloorOperations();
            }
            else{
                return Arrays.asList();
            }
        }

        /**
         * Maps a module name to its own operation, e.g. space_floor to floors. Names outside the
         * six location modules give null, and that includes the default and partition modules.
         */
        public static String getOperationForDefaultModule(String oprName){
            if(oprName.equals(SpaceDefaultModules.space_campus.name())){
                return campuses.name();
            }
            else if(oprName.equals(SpaceDefaultModules.space_structure.name())){
                return structures.name();
            }
            else if(oprName.equals(SpaceDefaultModules.space_building.name())){
                return buildings.name();
            }else if(oprName.equals(SpaceDefaultModules.space_nonbuilding.name())){
                return nonbuildings.name();
            }
            else if(oprName.equals(SpaceDefaultModules.space_floor.name())){
                return floors.name();
            }
            else if(oprName.equals(SpaceDefaultModules.space_room.name())){
                return rooms.name();
            }else{
                return null;
            }
        }
        /**
         * Reverse of getOperationForDefaultModule for the five child operations. Campuses,
         * allchilds and unknown names give null, so campuses does not map back to space_campus
         * here.
         */
        public static String getEntityModuleForOperation(String oprName){
            if(oprName.equals(structures.name())){
                return SpaceDefaultModules.space_structure.name();
            }
            else if(oprName.equals(buildings.name())){
                return SpaceDefaultModules.space_building.name();
            }
            else if(oprName.equals(nonbuildings.name())){
                return SpaceDefaultModules.space_nonbuilding.name();
            }else if(oprName.equals(floors.name())){
                return SpaceDefaultModules.space_floor.name();
            }
            else if(oprName.equals(rooms.name())){
                return SpaceDefaultModules.space_room.name();
            }else{
                return null;
            }
        }
    }

    /**
     * The names match the values of the FACILITY_SERVICE_ENTITY and FACILITY_SERVICE_DEFAULT
     * string constants below.
     */
    public enum FacilityServiceDefaultModules {
        facility_service, facility_service_defaultservice;
    }

    /**
     * Module names used as plain strings: the base space module, six location modules, the
     * room-partition module and five default modules.
     */
    public enum SpaceDefaultModules {
        space, space_campus, space_building, space_nonbuilding, space_floor, space_room, space_structure, space_roompartition,
        space_defaultcampus, space_defaultnonbuilding, space_defaultbuilding, space_defaultfloor, space_defaultroom;

        public String getName() {
            return name();
        }

        /**
         * Returns the location modules plus the base space module; partition and default modules
         * are left out.
         */
        public static List<String> getSystemModules() {
            return Arrays.asList(space.name(),space_campus.name(),space_structure.name(),space_building.name(),space_nonbuilding.name(),space_floor.name(),space_room.name());
        }

        public static List<String> getLocationModules() {
            return Arrays.asList(space_campus.name(),space_structure.name(),space_building.name(),space_nonbuilding.name(),space_floor.name(),space_room.name());
        }

        /**
         * True for exactly the six modules that getLocationModules lists. The list is rebuilt on
         * each call.
         */
        public static boolean isInheritableModule(String module) {
            List<String> inheritList = Arrays.asList(space_campus.name(),space_structure.name(),space_building.name(),space_nonbuilding.name(),space_floor.name(),space_room.name());
            if(inheritList.contains(module)) {
             return true;
            } else {
             return false;
            }
        }

        /**
         * True for the five default modules and also for space_roompartition, whereas
         * isPartitionModule matches space_roompartition alone.
         */
        public static boolean isSpaceDefaultModule(String module) {
            List<String> defaultList = Arrays.asList(space_defaultcampus.name(),space_defaultnonbuilding.name(),space_defaultbuilding.name(),space_defaultfloor.name(),space_defaultroom.name(),space_roompartition.name());
            if(defaultList.contains(module)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Campus, building, non-building and floor map to their own default module. Any other name
         * falls through to space_defaultroom, including space_structure, space_room and unknown
         * names.
         */
        public static String getDefaultModule(String module) {
            if(module.equals(space_campus.name())) return space_defaultcampus.name();
            else if(module.equals(space_building.name())) return space_defaultbuilding.name();
            else if(module.equals(space_nonbuilding.name())) return space_defaultnonbuilding.name();
            else if(module.equals(space_floor.name())) return space_defaultfloor.name();
            else return space_defaultroom.name();
        }
        /**
         * Matches the single entry that getPartitionModules returns.
         */
        public static boolean isPartitionModule(String module){
            if(module.equals(space_roompartition.name())){
                return true;
            }
            else{
                return false;
            }
        }
        public static List<String> getPartitionModules(){
            return Arrays.asList(space_roompartition.name());
        }

        /**
         * Counts only building and non-building as structures; the space_structure name itself
         * returns false.
         */
        public static boolean isStructureModule(String module){
            if(module.equals(space_building.name()) || module.equals(space_nonbuilding.name())){
                return true;
            }
            else{
                return false;
            }
        }

        /**
         * This test and the ones below each compare against one module name. A null module throws
         * NullPointerException because equals is called on it.
         */
        public static boolean isCampusModule(String module){
            if(module.equals(space_campus.name())){
                return true;
            }else{
                return false;
            }
        }
        public static boolean isBuildingModule(String module) {
            if (module.equals(space_building.name())) {
                return true;
            } else {
                return false;
            }
        }

        public static boolean isNonBuildingModule(String module) {
            if (module.equals(space_nonbuilding.name())) {
                return true;
            } else {
                return false;
            }
        }

        public static boolean isFloorModule(String module){
            if(module.equals(space_floor.name())){
                return true;
            }else{
                return false;
            }
        }

        public static boolean isRoomModule(String module){
            if(module.equals(space_room.name())){
                return true;
            }else{
                return false;
            }
        }

        /**
         * Walks one level up the hierarchy: space_room gives space_floor and space_floor gives
         * space_building. Structure, building and non-building give space_campus. Any other name
         * falls through to space_room, space_campus included.
         */
        public static String getParentModule(String module){
            if(module.equals(space_structure.name())){
                return space_campus.name();
            }
            else if(module.equals(space_building.name())){
                return space_campus.name();
            }
            else if(module.equals(space_nonbuilding.name())){
                return space_campus.name();
            }
            else if(module.equals(space_floor.name())){
                return space_building.name();
            }
            else if(module.equals(space_room.name())){
                return space_floor.name();
            }
            else{
                return space_room.name();
            }
        }
    }

    /**
     * Interface fields are implicitly final, so these two counts cannot be reassigned even without
     * the modifier.
     */
    public static int MAX_MODULE_HIERARCHY = 3;
    public static int MAX_COPY_CI_COUNT=10;

    /**
     * Equal to SpaceDefaultModules.space.name().
     */
    String SPACE_ENTITY = "space";
    /**
     * Layout names for each module type, gathered in SPACE_DEFAULT_LAYOUTS below.
     */
    String SPACE_CAMPUS_DEFAULT_LAYOUT = "campus_layout";
    String SPACE_BUILDING_DEFAULT_LAYOUT = "building_layout";
    String SPACE_NONBUILDING_DEFAULT_LAYOUT ="nonbuilding_layout";
    String SPACE_FLOOR_DEFAULT_LAYOUT = "floor_layout";
    String SPACE_ROOM_DEFAULT_LAYOUT = "room_layout";
    String SPACE_ROOMPARTITION_DEFAULT_LAYOUT = "roompartition_layout";

    String INCIDENT_TEMPLATES_WITH_SPACE = "incident_templates_with_space";
    String SERVICE_TEMPLATES_WITH_SPACE = "service_templates_with_space";

    /**
     * The values here and at the next-but-one line equal the names of the two
     * FacilityServiceDefaultModules constants.
     */
    String FACILITY_SERVICE_ENTITY = "facility_service";
    String FACILITY_SERVICE_DEFAULT_LAYOUT = "facility_service_default_layout";
    String FACILITY_SERVICE_DEFAULT = "facility_service_defaultservice";

    String FACILITY_SERVICE_AMENITY = "facility_service_amenity";


    String SPACE_SERVICE_MOD_REL = "space_service";
    String SPACE_AMENITIES_MOD_REL = "space_amenities";
    String SPACE_USER_MOD_REL = "space_user";

    String ROOM_TYPE_CONVERTIBLE = "Convertible";
    String ROOM_TYPE_NORMAL = "Normal";

    String BUILDING_WITH_FLOORS ="Floors and Rooms";
    String BUILDING_WITHOUT_FLOORS = "Rooms Only";
    String FLOOR_OPEN_LAYOUT = "Open Layout";
    String BUILDING_WITHOUT_CHILD = "No Children";

    String STRUCTURE_TYPE_BUILDING = "Building";
    String STRUCTURE_TYPE_NONBUILDING = "Nonbuilding";

    /**
     * Field names handled as system fields of space records. name() gives the field key, as
     * SPACE_ROOM_FIELDS uses it.
     */
    enum SpaceDynamicSystemFields{
        site, building_type, is_room_partitionable,is_floating_capacity,partition_capacity,structure_type,department;
        public String getName(){
            return name();
        }
    }

    /**
     * The order is campus, building, non-building, floor, room, room partition; there is no
     * structure layout.
     */
    List<String> SPACE_DEFAULT_LAYOUTS = Arrays.asList(SPACE_CAMPUS_DEFAULT_LAYOUT,SPACE_BUILDING_DEFAULT_LAYOUT,SPACE_NONBUILDING_DEFAULT_LAYOUT,SPACE_FLOOR_DEFAULT_LAYOUT,SPACE_ROOM_DEFAULT_LAYOUT,SPACE_ROOMPARTITION_DEFAULT_LAYOUT);

    /**
     * Relationship names, each joining a parent module name to a child module name.
     */
    String SITE_CAMPUS_MOD_REL = "site_campus";
    String CAMPUS_BUILDING_MOD_REL = "campus_building";
    String CAMPUS_NBUILDING_MOD_REL = "campus_nonbuilding";
    String BUILDING_FLOOR_MOD_REL = "building_floor";
    String BUILDING_ROOM_MOD_REL = "building_room";
    String FLOOR_ROOM_MOD_REL = "floor_room";
    String FLOOR_PART_MOD_REL = "floor_partition";
    String ROOM_PART_MOD_REL = "room_partition";

    /**
     * Holds six of the eight relationship names above; site_campus and floor_partition are not in
     * this list.
     */
    List<String> SPACE_MODULE_RELATIONSHIPS = Arrays.asList(CAMPUS_BUILDING_MOD_REL,CAMPUS_NBUILDING_MOD_REL,BUILDING_FLOOR_MOD_REL,BUILDING_ROOM_MOD_REL,FLOOR_ROOM_MOD_REL,ROOM_PART_MOD_REL);

    String SPACE_ATTRIBUTES = "space_attributes";

    String NOT_IN_ANY_SITE = "Not in any Site";
    List<String> SPACE_FIELDS_NOT_IN_METAINFO = Arrays.asList("space_documents","summary","common_module","building_count","nonbuilding_count","floor_count","room_count","asset","request","request_count");

    /**
     * Room fields built from four SpaceDynamicSystemFields names plus the room_layouts field.
     */
    List<String> SPACE_ROOM_FIELDS = Arrays.asList(SpaceDynamicSystemFields.is_room_partitionable.name(),"room_layouts",SpaceDynamicSystemFields.is_floating_capacity.name(),SpaceDynamicSystemFields.partition_capacity.name(),SpaceDynamicSystemFields.department.name());
    /**
     * available_capacity is not among these fields, but it does appear in
     * HISTORY_FILTER_EXCLUDED_FIELDS.
     */
    List<String> SPACE_CAPACITY_FIELDS = Arrays.asList("total_capacity","occupied_capacity");
    List<String> HISTORY_FILTER_EXCLUDED_FIELDS = Arrays.asList("created_time","type","created_by","available_capacity","facility_service","last_updated_by","last_updated_time","is_room_partitionable","id","is_floating_capacity","partition_capacity","template");
    int SPACE_BULK_POST_LIMIT = 10;

    /**
     * One label each for campus, structure, building, floor and room; none for non-building or
     * room partition.
     */
    String IMPORT_MODULE_CAMPUS = "Campus";
    String IMPORT_MODULE_STRUCTURE = "Structure";
    String IMPORT_MODULE_BUILDING = "Building";
    String IMPORT_MODULE_FLOOR = "Floor";
    String IMPORT_MODULE_ROOM = "Room";
    /**
     * Cap on the total count of space UDFs, followed by caps for each value type.
     */
    int MAX_SPACE_UDF_COUNT=250;
    int MAX_SPACE_UDF_STRING_COUNT=140;
    int MAX_SPACE_UDF_DOUBLE_COUNT=30;
    int MAX_SPACE_UDF_LONG_COUNT=40;
    int MAX_SPACE_UDF_DATE_COUNT=10;
    int MAX_SPACE_UDF_BOOLEAN_COUNT=10;
    int MAX_SPACE_UDF_LOOKUP_COUNT=10;
    String ASSET_ENTITY = "asset";
    /**
     * File names of the amenity icons. Each of the three icon lists ends with no-image-icon.png.
     */
    List<String> SPACE_AMENITIES_DEFAULT_ICONS = Arrays.asList("wheel-chair-access.png","water-dispenser.png","vending-machine.png","waiting-area.png","playground.png","indoor-games.png","pharmacy.png","fire-safety.png","laundry.png","storage-cabinets.png","first-aid-box.png","bread-maker.png","wifi.png","dining.png","furniture-sofa.png","dormitory.png","doctor-on-call.png","projector.png","atm.png","gym.png","valet-parking.png","library.png","uninterrupted-power.png","mail-room.png","no-image-icon.png");

    List<String> SPACE_CRITICALITIES_DEFAULT_ICONS = Arrays.asList("toxic.png","chemical-waste.png","hazardous.png","radiation.png","high-voltage.png","explosive.png","no-image-icon.png");

    List<String> ROOM_LAYOUTS_DEFAULT_ICONS = Arrays.asList("ushape.png","boardroom.png","theatre.png","classroom.png","no-image-icon.png");
    /**
     * Maps field names to display-text keys. The map is filled in an anonymous HashMap subclass's
     * initializer and then wrapped read-only, so put or remove on it throws
     * UnsupportedOperationException.
     */
    Map<String, String> FIELD_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            this.put("name", "sdp.common.name");
            this.put("description", "sdp.common.description");
            this.put("created_by", "common.createdby");
            this.put("created_time", "custom.created_time");
            this.put("last_updated_time", "space.lastupdatedtime");
            this.put("last_updated_by", "space.document.lastUpdatedBy");
            this.put("space_code", "space.code");
            this.put("display_image", "space.defaultimage");
            this.put("total_capacity", "space.totalCapacity");
            this.put("occupied_capacity", "space.occupiedCapacity");
            this.put("available_capacity","space.availableCapacity");
            this.put("space_area", "space.area");
            this.put("area_unit", "space.areaUnit");
            this.put("amenities", "space.amenities");
            this.put("criticalities", "space.criticality");
            this.put("room_layouts", "room.layout");
            this.put("status", "module.singularname.spacestatus");
            this.put("supervisors", "space.supervisor");
            this.put("department","common.department");
            this.put("space_building","space.building");
            this.put("space_nonbuilding","space.nonbuilding");
            this.put("space_floor","space.floor");
            this.put("space_room","space.room");
            this.put("space_roompartition","space.roompartition");
            this.put("asset","sdp.header.asset");
            this.put("facility_service","space.facility");
            this.put("space_documents","space.documents");
        }
    });
    /**
     * Maps history operation names to display-text keys, including child add and delete events
     * such as space_floor_add. It is read-only in the same way as FIELD_DISPLAY_NAMES.
     */
    Map<String, String> OPERATION_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            this.put("add", "space.historyOperation.add");
            this.put("edit", "space.historyOperation.edit");
            this.put("attachment_add", "space.historyOperation.attachmentAdd");
            this.put("attachment_delete", "space.historyOperation.attachmentDelete");
            this.put("space_document_add","space.historyOperation.spaceDocumentAdd");
            this.put("space_document_edit","space.historyOperation.spaceDocumentEdit");
            this.put("space_document_delete","space.historyOperation.spaceDocumentDelete");
            this.put("space_to_service_association_add", "space.historyOperation.service.associate");
            this.put("space_to_service_association_delete", "space.historyOperation.service.dissociate");
            this.put("space_building_add","space.historyOperation.spaceBuilding.add");
            this.put("space_nonbuilding_add","space.historyOperation.spaceNonbuilding.add");
            this.put("space_floor_add","space.historyOperation.spaceFloor.add");
            this.put("space_room_add","space.historyOperation.spaceRoom.add");
            this.put("space_roompartition_add","space.historyOperation.spaceRoompartition.add");
            this.put("space_building_delete","space.historyOperation.spaceBuilding.delete");
            this.put("space_nonbuilding_delete","space.historyOperation.spaceNonbuilding.delete");
            this.put("space_floor_delete","space.historyOperation.spaceFloor.delete");
            this.put("space_room_delete","space.historyOperation.spaceRoom.delete");
            this.put("space_roompartition_delete","space.historyOperation.spaceRoompartition.delete");
            this.put("space_asset_association_add","space.historyOperation.asset.associate");
            this.put("space_asset_association_delete","space.historyOperation.asset.dissociate");
            this.put("space_document_attachment_add","space.historyOperation.spaceDocumentAttachmentAdd");
            this.put("space_document_attachment_delete","space.historyOperation.spaceDocumentAttachmentDelete");
            this.put("notification_add","space.historyOperation.notifySent");
        }
    });

    /**
     * Every entry here is also a key of FIELD_DISPLAY_NAMES.
     */
    List<String> TEMPLATE_REMOVABLE_FIELDS = Arrays.asList("description","space_area","area_unit","total_capacity","occupied_capacity","supervisors","space_code","amenities","criticalities","department");
}
