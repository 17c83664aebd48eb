/*
 * Builds a fixed tree of point-of-interest menu categories once, when the class is loaded, and
 * lets other code look nodes up by slash-separated path id. Each node stores two Android string
 * resource ids and an integer priority. A shared static map holds every node by id. Each
 * constructor call finds its parent in that map, appends itself to the parent's child list and
 * re-sorts that list by ascending priority. Because a parent is found only if it already exists,
 * the static block must create every parent before its children, starting with the empty-id root.
 * Callers then start from get("") or any path and walk down through getNextLevel.
 */
package com.meldaro.android.maps.chilefree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One node of the category tree; instances are created only through the constructor, which
 * registers them in the shared map and links them to their parent as a side effect.
 */
class POIMenuEntry
{
	/**
	 * Registry of every node keyed by its full path id, shared by all instances. Its initializer
	 * sits above the static block, so Java runs it first and the map exists before any entry is
	 * constructed. A later entry with the same id replaces the earlier one here, but the earlier
	 * one stays in its parent's child list.
	 */
	private static HashMap<String,POIMenuEntry> all = new HashMap<String,POIMenuEntry>();
	/**
	 * Direct children of this node, kept sorted by ascending priority after every insertion; leaf
	 * nodes keep an empty list rather than null.
	 */
	private List<POIMenuEntry> children;
	/**
	 * Sort key among siblings, where a lower value appears earlier. It is boxed so the comparator
	 * can use Integer.compareTo; a null value would throw NullPointerException once it is compared
	 * with a sibling.
	 */
	private Integer priority;
	/**
	 * R.string id of the label used for this entry; the root holds 0 instead of a generated id.
	 */
	private int resname;
	/**
	 * Second R.string id stored next to the label; the root holds 0 here as well.
	 */
	private int defname;
	/**
	 * Full path such as "food/restaurant/pizza". It is both the map key and the source of the
	 * parent lookup, so it must be the parent's id followed by one more slash-separated segment.
	 */
	private String id;
	
	static { 
		// Root node with the empty id. It is created first so that every top-level category can
		// find it as its parent. When it is built, the empty id resolves to get(""), which is
		// still absent, so the root itself gets no parent.
		new POIMenuEntry("",0,0,0);
		// From here on each line depends on the entries above it: a parent id must already be
		// registered when a child is constructed, or the child lands in the map but is never
		// linked into the tree.
		new POIMenuEntry("emergency",1,R.string.poimapper_emergency,R.string.poimapper_default_emergency);
		new POIMenuEntry("emergency/doctor",2,R.string.poimapper_emergency_doctor,R.string.poimapper_default_emergency_doctor);
		new POIMenuEntry("emergency/doctor/dentist",3,R.string.poimapper_emergency_doctor_dentist,R.string.poimapper_default_emergency_doctor_dentist);
		new POIMenuEntry("emergency/doctor/doctor",2,R.string.poimapper_emergency_doctor_doctor,R.string.poimapper_default_emergency_doctor_doctor);
		new POIMenuEntry("emergency/doctor/hospital",1,R.string.poimapper_emergency_doctor_hospital,R.string.poimapper_default_emergency_doctor_hospital);
		new POIMenuEntry("emergency/doctor/vet",6,R.string.poimapper_emergency_doctor_vet,R.string.poimapper_default_emergency_doctor_vet);
		new POIMenuEntry("emergency/fire",1,R.string.poimapper_emergency_fire,R.string.poimapper_default_emergency_fire);
		new POIMenuEntry("emergency/pharmacy",5,R.string.poimapper_emergency_pharmacy,R.string.poimapper_default_emergency_pharmacy);
		// After the four emergency children are inserted with priorities 2, 1, 5 and 0, the
		// re-sorting orders them police, fire, doctor, pharmacy.
		new POIMenuEntry("emergency/police",0,R.string.poimapper_emergency_police,R.string.poimapper_default_emergency_police);
		new POIMenuEntry("entertainment",5,R.string.poimapper_entertainment,R.string.poimapper_default_entertainment);
		new POIMenuEntry("entertainment/art",3,R.string.poimapper_entertainment_art,R.string.poimapper_default_entertainment_art);
		new POIMenuEntry("entertainment/casino",7,R.string.poimapper_entertainment_casino,R.string.poimapper_default_entertainment_casino);
		new POIMenuEntry("entertainment/cinema",2,R.string.poimapper_entertainment_cinema,R.string.poimapper_default_entertainment_cinema);
		new POIMenuEntry("entertainment/nightclub",5,R.string.poimapper_entertainment_nightclub,R.string.poimapper_default_entertainment_nightclub);
		new POIMenuEntry("entertainment/theatre",5,R.string.poimapper_entertainment_theatre,R.string.poimapper_default_entertainment_theatre);
		new POIMenuEntry("entertainment/themepark",5,R.string.poimapper_entertainment_themepark,R.string.poimapper_default_entertainment_themepark);
		new POIMenuEntry("entertainment/zoo",5,R.string.poimapper_entertainment_zoo,R.string.poimapper_default_entertainment_zoo);
		new POIMenuEntry("food",4,R.string.poimapper_food,R.string.poimapper_default_food);
		new POIMenuEntry("food/cafe",3,R.string.poimapper_food_cafe,R.string.poimapper_default_food_cafe);
		new POIMenuEntry("food/drink",2,R.string.poimapper_food_drink,R.string.poimapper_default_food_drink);
		new POIMenuEntry("food/fastfood",5,R.string.poimapper_food_fastfood,R.string.poimapper_default_food_fastfood);
		new POIMenuEntry("food/fishandchips",6,R.string.poimapper_food_fishandchips,R.string.poimapper_default_food_fishandchips);
		new POIMenuEntry("food/restaurant",1,R.string.poimapper_food_restaurant,R.string.poimapper_default_food_restaurant);
		new POIMenuEntry("food/restaurant/austrian",5,R.string.poimapper_food_restaurant_austrian,R.string.poimapper_default_food_restaurant_austrian);
		new POIMenuEntry("food/restaurant/chinese",8,R.string.poimapper_food_restaurant_chinese,R.string.poimapper_default_food_restaurant_chinese);
		new POIMenuEntry("food/restaurant/fine",3,R.string.poimapper_food_restaurant_fine,R.string.poimapper_default_food_restaurant_fine);
		new POIMenuEntry("food/restaurant/french",5,R.string.poimapper_food_restaurant_french,R.string.poimapper_default_food_restaurant_french);
		new POIMenuEntry("food/restaurant/german",5,R.string.poimapper_food_restaurant_german,R.string.poimapper_default_food_restaurant_german);
		new POIMenuEntry("food/restaurant/greek",8,R.string.poimapper_food_restaurant_greek,R.string.poimapper_default_food_restaurant_greek);
		new POIMenuEntry("food/restaurant/grill",4,R.string.poimapper_food_restaurant_grill,R.string.poimapper_default_food_restaurant_grill);
		new POIMenuEntry("food/restaurant/icecream",3,R.string.poimapper_food_restaurant_icecream,R.string.poimapper_default_food_restaurant_icecream);
		new POIMenuEntry("food/restaurant/indian",4,R.string.poimapper_food_restaurant_indian,R.string.poimapper_default_food_restaurant_indian);
		new POIMenuEntry("food/restaurant/italian",2,R.string.poimapper_food_restaurant_italian,R.string.poimapper_default_food_restaurant_italian);
		new POIMenuEntry("food/restaurant/japanese",8,R.string.poimapper_food_restaurant_japanese,R.string.poimapper_default_food_restaurant_japanese);
		new POIMenuEntry("food/restaurant/korean",12,R.string.poimapper_food_restaurant_korean,R.string.poimapper_default_food_restaurant_korean);
		// Priority only sets this entry's position among its restaurant siblings. Because the
		// comparator compares values, a large number such as this one simply places the entry
		// after all siblings with lower values.
		new POIMenuEntry("food/restaurant/latinamerican",78,R.string.poimapper_food_restaurant_latinamerican,R.string.poimapper_default_food_restaurant_latinamerican);
		new POIMenuEntry("food/restaurant/mexican",5,R.string.poimapper_food_restaurant_mexican,R.string.poimapper_default_food_restaurant_mexican);
		new POIMenuEntry("food/restaurant/middleeast",8,R.string.poimapper_food_restaurant_middleeast,R.string.poimapper_default_food_restaurant_middleeast);
		new POIMenuEntry("food/restaurant/oriental",8,R.string.poimapper_food_restaurant_oriental,R.string.poimapper_default_food_restaurant_oriental);
		new POIMenuEntry("food/restaurant/pizza",2,R.string.poimapper_food_restaurant_pizza,R.string.poimapper_default_food_restaurant_pizza);
		new POIMenuEntry("food/restaurant/regional",5,R.string.poimapper_food_restaurant_regional,R.string.poimapper_default_food_restaurant_regional);
		new POIMenuEntry("food/restaurant/seafood",5,R.string.poimapper_food_restaurant_seafood,R.string.poimapper_default_food_restaurant_seafood);
		new POIMenuEntry("food/restaurant/spanish",2,R.string.poimapper_food_restaurant_spanish,R.string.poimapper_default_food_restaurant_spanish);
		new POIMenuEntry("food/restaurant/thai",8,R.string.poimapper_food_restaurant_thai,R.string.poimapper_default_food_restaurant_thai);
		new POIMenuEntry("food/restaurant/turkish",6,R.string.poimapper_food_restaurant_turkish,R.string.poimapper_default_food_restaurant_turkish);
		new POIMenuEntry("food/restaurant/vegan",2,R.string.poimapper_food_restaurant_vegan,R.string.poimapper_default_food_restaurant_vegan);
		new POIMenuEntry("food/restaurant/vegetarian",2,R.string.poimapper_food_restaurant_vegetarian,R.string.poimapper_default_food_restaurant_vegetarian);
		new POIMenuEntry("food/restaurant/vietnamese",8,R.string.poimapper_food_restaurant_vietnamese,R.string.poimapper_default_food_restaurant_vietnamese);
		new POIMenuEntry("natural",20,R.string.poimapper_natural,R.string.poimapper_default_natural);
		new POIMenuEntry("natural/beach",2,R.string.poimapper_natural_beach,R.string.poimapper_default_natural_beach);
		new POIMenuEntry("natural/glacier",25,R.string.poimapper_natural_glacier,R.string.poimapper_default_natural_glacier);
		new POIMenuEntry("natural/lake",9,R.string.poimapper_natural_lake,R.string.poimapper_default_natural_lake);
		new POIMenuEntry("natural/peak",4,R.string.poimapper_natural_peak,R.string.poimapper_default_natural_peak);
		new POIMenuEntry("natural/volcano",10,R.string.poimapper_natural_volcano,R.string.poimapper_default_natural_volcano);
		new POIMenuEntry("natural/waterfall",9,R.string.poimapper_natural_waterfall,R.string.poimapper_default_natural_waterfall);
		// This top-level entry has no children created below it, so its getNextLevel list stays
		// empty.
		new POIMenuEntry("places",4,R.string.poimapper_places,R.string.poimapper_default_places);
		new POIMenuEntry("shop",6,R.string.poimapper_shop,R.string.poimapper_default_shop);
		new POIMenuEntry("shop/clothes",6,R.string.poimapper_shop_clothes,R.string.poimapper_default_shop_clothes);
		new POIMenuEntry("shop/clothes/beauty",4,R.string.poimapper_shop_clothes_beauty,R.string.poimapper_default_shop_clothes_beauty);
		new POIMenuEntry("shop/clothes/clothes",4,R.string.poimapper_shop_clothes_clothes,R.string.poimapper_default_shop_clothes_clothes);
		new POIMenuEntry("shop/clothes/jewelery",4,R.string.poimapper_shop_clothes_jewelery,R.string.poimapper_default_shop_clothes_jewelery);
		new POIMenuEntry("shop/clothes/shoes",4,R.string.poimapper_shop_clothes_shoes,R.string.poimapper_default_shop_clothes_shoes);
		new POIMenuEntry("shop/food",2,R.string.poimapper_shop_food,R.string.poimapper_default_shop_food);
		new POIMenuEntry("shop/food/alcohol",4,R.string.poimapper_shop_food_alcohol,R.string.poimapper_default_shop_food_alcohol);
		new POIMenuEntry("shop/food/bakery",2,R.string.poimapper_shop_food_bakery,R.string.poimapper_default_shop_food_bakery);
		new POIMenuEntry("shop/food/butcher",2,R.string.poimapper_shop_food_butcher,R.string.poimapper_default_shop_food_butcher);
		new POIMenuEntry("shop/food/convenience",2,R.string.poimapper_shop_food_convenience,R.string.poimapper_default_shop_food_convenience);
		new POIMenuEntry("shop/food/deli",4,R.string.poimapper_shop_food_deli,R.string.poimapper_default_shop_food_deli);
		new POIMenuEntry("shop/food/grocer",2,R.string.poimapper_shop_food_grocer,R.string.poimapper_default_shop_food_grocer);
		new POIMenuEntry("shop/food/market",8,R.string.poimapper_shop_food_market,R.string.poimapper_default_shop_food_market);
		new POIMenuEntry("shop/food/seafood",5,R.string.poimapper_shop_food_seafood,R.string.poimapper_default_shop_food_seafood);
		new POIMenuEntry("shop/food/supermarket",2,R.string.poimapper_shop_food_supermarket,R.string.poimapper_default_shop_food_supermarket);
		new POIMenuEntry("shop/food/teacoffee",2,R.string.poimapper_shop_food_teacoffee,R.string.poimapper_default_shop_food_teacoffee);
		new POIMenuEntry("shop/general",1,R.string.poimapper_shop_general,R.string.poimapper_default_shop_general);
		new POIMenuEntry("shop/general/books",2,R.string.poimapper_shop_general_books,R.string.poimapper_default_shop_general_books);
		new POIMenuEntry("shop/general/departmentstore",2,R.string.poimapper_shop_general_departmentstore,R.string.poimapper_default_shop_general_departmentstore);
		new POIMenuEntry("shop/general/florist",2,R.string.poimapper_shop_services_florist,R.string.poimapper_default_shop_services_florist);
		new POIMenuEntry("shop/general/gift",4,R.string.poimapper_shop_general_gift,R.string.poimapper_default_shop_general_gift);
		new POIMenuEntry("shop/general/mall",1,R.string.poimapper_shop_general_mall,R.string.poimapper_default_shop_general_mall);
		new POIMenuEntry("shop/general/newsagent",1,R.string.poimapper_shop_general_newsagent,R.string.poimapper_default_shop_general_newsagent);
		new POIMenuEntry("shop/health",1,R.string.poimapper_shop_health,R.string.poimapper_default_shop_health);
		new POIMenuEntry("shop/health/chemist",2,R.string.poimapper_shop_health_chemist,R.string.poimapper_default_shop_health_chemist);
		new POIMenuEntry("shop/health/optician",4,R.string.poimapper_shop_health_optician,R.string.poimapper_default_shop_health_optician);
		new POIMenuEntry("shop/home",9,R.string.poimapper_shop_home,R.string.poimapper_default_shop_home);
		new POIMenuEntry("shop/home/antiques",12,R.string.poimapper_shop_home_antiques,R.string.poimapper_default_shop_home_antiques);
		new POIMenuEntry("shop/home/doityourself",2,R.string.poimapper_shop_sports_doityourself,R.string.poimapper_default_shop_sports_doityourself);
		new POIMenuEntry("shop/home/electronics",2,R.string.poimapper_shop_sports_electronics,R.string.poimapper_default_shop_sports_electronics);
		new POIMenuEntry("shop/home/furniture",9,R.string.poimapper_shop_home_furniture,R.string.poimapper_default_shop_home_furniture);
		new POIMenuEntry("shop/services",4,R.string.poimapper_shop_services,R.string.poimapper_default_shop_services);
		new POIMenuEntry("shop/services/cobbler",12,R.string.poimapper_shop_services_cobbler,R.string.poimapper_default_shop_services_cobbler);
		new POIMenuEntry("shop/services/hairdresser",4,R.string.poimapper_shop_services_hairdresser,R.string.poimapper_default_shop_services_hairdresser);
		new POIMenuEntry("shop/services/laundry",12,R.string.poimapper_shop_services_laundry,R.string.poimapper_default_shop_services_laundry);
		new POIMenuEntry("shop/services/tailor",2,R.string.poimapper_shop_services_tailor,R.string.poimapper_default_shop_services_tailor);
		new POIMenuEntry("shop/sports",6,R.string.poimapper_shop_sports,R.string.poimapper_default_shop_sports);
		new POIMenuEntry("shop/sports/cameras",9,R.string.poimapper_shop_sports_cameras,R.string.poimapper_default_shop_sports_cameras);
		new POIMenuEntry("shop/sports/diving",12,R.string.poimapper_shop_sports_diving,R.string.poimapper_default_shop_sports_diving);
		new POIMenuEntry("shop/sports/music",2,R.string.poimapper_shop_music,R.string.poimapper_default_shop_music);
		new POIMenuEntry("shop/sports/outdoor",9,R.string.poimapper_shop_sports_outdoor,R.string.poimapper_default_shop_sports_outdoor);
		new POIMenuEntry("shop/sports/pets",9,R.string.poimapper_shop_sports_pets,R.string.poimapper_default_shop_sports_pets);
		new POIMenuEntry("shop/sports/phones",2,R.string.poimapper_shop_sports_phones,R.string.poimapper_default_shop_sports_phones);
		new POIMenuEntry("shop/sports/sports",9,R.string.poimapper_shop_sports_sports,R.string.poimapper_default_shop_sports_sports);
		new POIMenuEntry("tourism",2,R.string.poimapper_tourism,R.string.poimapper_default_tourism);
		new POIMenuEntry("tourism/church",8,R.string.poimapper_tourism_church,R.string.poimapper_default_tourism_church);
		new POIMenuEntry("tourism/church/buddhist",7,R.string.poimapper_tourism_church_buddhist,R.string.poimapper_default_tourism_church_buddhist);
		new POIMenuEntry("tourism/church/church",1,R.string.poimapper_tourism_church_church,R.string.poimapper_default_tourism_church_church);
		new POIMenuEntry("tourism/church/jewish",1,R.string.poimapper_tourism_church_jewish,R.string.poimapper_default_tourism_church_jewish);
		new POIMenuEntry("tourism/church/mosque",1,R.string.poimapper_tourism_church_mosque,R.string.poimapper_default_tourism_church_mosque);
		new POIMenuEntry("tourism/consulate",7,R.string.poimapper_tourism_consulate,R.string.poimapper_default_tourism_consulate);
		new POIMenuEntry("tourism/general",10,R.string.poimapper_tourism_general,R.string.poimapper_default_tourism_general);
		new POIMenuEntry("tourism/general/building",10,R.string.poimapper_tourism_general_building,R.string.poimapper_default_tourism_general_building);
		new POIMenuEntry("tourism/general/internet",7,R.string.poimapper_tourism_general_internet,R.string.poimapper_default_tourism_general_internet);
		new POIMenuEntry("tourism/general/library",6,R.string.poimapper_tourism_general_library,R.string.poimapper_default_tourism_general_library);
		new POIMenuEntry("tourism/general/postbox",8,R.string.poimapper_tourism_general_postbox,R.string.poimapper_default_tourism_general_postbox);
		new POIMenuEntry("tourism/general/postoffice",7,R.string.poimapper_tourism_general_postoffice,R.string.poimapper_default_tourism_general_postoffice);
		new POIMenuEntry("tourism/general/toilet",2,R.string.poimapper_tourism_general_toilet,R.string.poimapper_default_tourism_general_toilet);
		new POIMenuEntry("tourism/historic",5,R.string.poimapper_tourism_historic,R.string.poimapper_default_tourism_historic);
		new POIMenuEntry("tourism/hotel",1,R.string.poimapper_tourism_hotel,R.string.poimapper_default_tourism_hotel);
		new POIMenuEntry("tourism/hotel/camping",16,R.string.poimapper_tourism_hotel_camping,R.string.poimapper_default_tourism_hotel_camping);
		new POIMenuEntry("tourism/hotel/guesthouse",12,R.string.poimapper_tourism_hotel_guesthouse,R.string.poimapper_default_tourism_hotel_guesthouse);
		new POIMenuEntry("tourism/hotel/hostel",15,R.string.poimapper_tourism_hotel_hostel,R.string.poimapper_default_tourism_hotel_hostel);
		new POIMenuEntry("tourism/hotel/hotel",1,R.string.poimapper_tourism_hotel_hotel,R.string.poimapper_default_tourism_hotel_hotel);
		new POIMenuEntry("tourism/hotel/motel",9,R.string.poimapper_tourism_hotel_motel,R.string.poimapper_default_tourism_hotel_motel);
		new POIMenuEntry("tourism/info",1,R.string.poimapper_tourism_info,R.string.poimapper_default_tourism_info);
		new POIMenuEntry("tourism/money",4,R.string.poimapper_tourism_money,R.string.poimapper_default_tourism_money);
		new POIMenuEntry("tourism/money/bank",1,R.string.poimapper_tourism_money_bank,R.string.poimapper_default_tourism_money_bank);
		new POIMenuEntry("tourism/money/change",2,R.string.poimapper_tourism_money_change,R.string.poimapper_default_tourism_money_change);
		new POIMenuEntry("tourism/museum",5,R.string.poimapper_tourism_museum,R.string.poimapper_default_tourism_museum);
		new POIMenuEntry("tourism/swimming",7,R.string.poimapper_tourism_swimming,R.string.poimapper_default_tourism_swimming);
		new POIMenuEntry("tourism/swimming/pool",7,R.string.poimapper_tourism_swimming_pool,R.string.poimapper_default_tourism_swimming_pool);
		new POIMenuEntry("tourism/travelagent",2,R.string.poimapper_tourism_travelagent,R.string.poimapper_default_tourism_travelagent);
		new POIMenuEntry("tourism/viewpoint",1,R.string.poimapper_tourism_viewpoint,R.string.poimapper_default_tourism_viewpoint);
		// With this last top-level entry added, the root's children end up ordered by priority
		// with ties kept in insertion order, because Collections.sort is stable. Emergency (1)
		// comes first, then tourism (2), food (4), places (4), entertainment (5), transport (5),
		// shop (6) and natural (20).
		new POIMenuEntry("transport",5,R.string.poimapper_transport,R.string.poimapper_default_transport);
		new POIMenuEntry("transport/bicycle",8,R.string.poimapper_transport_bicycle,R.string.poimapper_default_transport_bicycle);
		new POIMenuEntry("transport/bus",7,R.string.poimapper_transport_bus,R.string.poimapper_default_transport_bus);
		new POIMenuEntry("transport/carrental",6,R.string.poimapper_transport_carrental,R.string.poimapper_default_transport_carrental);
		new POIMenuEntry("transport/carrepair",5,R.string.poimapper_transport_carrepair,R.string.poimapper_default_transport_carrepair);
		new POIMenuEntry("transport/carwash",9,R.string.poimapper_transport_carwash,R.string.poimapper_default_transport_carwash);
		new POIMenuEntry("transport/ferry",8,R.string.poimapper_transport_ferry,R.string.poimapper_default_transport_ferry);
		new POIMenuEntry("transport/fuel",5,R.string.poimapper_transport_fuel,R.string.poimapper_default_transport_fuel);
		new POIMenuEntry("transport/parking",4,R.string.poimapper_transport_parking,R.string.poimapper_default_transport_parking);
		new POIMenuEntry("transport/railwaystation",2,R.string.poimapper_transport_railwaystation,R.string.poimapper_default_transport_railwaystation);
		new POIMenuEntry("transport/taxi",2,R.string.poimapper_transport_taxi,R.string.poimapper_default_transport_taxi);
	}
	
	/**
	 * Returns the registered node for an exact path id, or null when no entry has that id. get("")
	 * yields the root, whose child list is the sorted top-level menu.
	 */
	static POIMenuEntry get(String id)
	{
		return all.get(id);
	}
		
	/**
	 * Registers a new node and attaches it to its parent in one step, so construction order
	 * decides the tree shape. Other code in the package can call this after class loading too,
	 * which adds to the same shared map and parent lists.
	 */
	POIMenuEntry(String id, Integer priority, int resname, int defname)
	{
		this.priority=priority;
		this.resname=resname;
		this.defname=defname;
		this.id = id;
		
		// Each node gets its own mutable list so that later children can append to it.
		children = new ArrayList<POIMenuEntry>();
		// parent id is everything before the last '/', top-level entries hang under ""
		int n = id.lastIndexOf("/");
		// With no slash, the parent must be the root, so the cut point becomes 0 and the prefix
		// below is the empty string. For "food" this gives "". For "food/restaurant/pizza" the
		// last slash is at index 15, so the prefix is "food/restaurant".
		if (n==-1) n=0;
		// The lookup goes through the static map, so it finds only parents constructed earlier.
		// For the root itself it returns null, because the root is put into the map only at the
		// end of this constructor.
		POIMenuEntry parent = get(id.substring(0, n));
		// A missing parent is not reported. The node is still put into the map below and can be
		// reached with get, but it is absent from every getNextLevel list.
		if (parent!=null) 
		{
			parent.children.add(this);
			// The whole sibling list is re-sorted on every insertion, so it is always ordered by
			// priority no matter what order the static block uses. The stable sort keeps equal
			// priorities in the order their entries were created.
			Collections.sort(parent.children,new MenuEntryComparator());
		}
		// The node is registered only after linking, which is why the root does not find itself as
		// its own parent. A repeated id overwrites the map slot here.
		all.put(id, this);
	}
	
	/**
	 * Hands back the stored label resource id unchanged; callers resolve it to text through
	 * Android resources.
	 */
	int getResName()
	{
		return resname;
	}
	
	/**
	 * Hands back the second stored resource id unchanged, which is 0 for the root.
	 */
	int getResDefaultName()
	{
		return defname;
	}
	
	/**
	 * Returns the full path id, which can be passed back to get to find this same node again.
	 */
	String getId()
	{
		return id;
	}
	
	/**
	 * Returns the node's live child list rather than a copy, already sorted by priority. Any
	 * change a caller makes to it alters the shared tree for every later reader.
	 */
	List<POIMenuEntry> getNextLevel()
	{
		return children;
	}
	
	/**
	 * Orders siblings by their priority field alone and ignores ids and names. Entries with equal
	 * priority compare as equal, so their relative order comes from the stable sort and the
	 * insertion order.
	 */
	class MenuEntryComparator implements Comparator<POIMenuEntry>
	{
	    public int compare(POIMenuEntry first, POIMenuEntry second)
	    {
	    	// Integer.compareTo gives ascending order, so an entry with priority 0 sorts before
	    	// one with priority 1.
	    	return first.priority.compareTo(second.priority);
	    }

		
	}
	
}
