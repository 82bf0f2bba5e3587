package com.quavelio.ppwn.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavelio.ppwn.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ItemTest extends AppTestBase {

    private static JSONObject itemView() throws Exception {
        return new JSONObject().put("view_uid", "i1").put("title", "Tea").put("content", "c").put("currency", "USD")
                .put("purchasable", 1).put("type", Item.TYPE_PRODUCT).put("flag_like", 2)
                .put("image", "a.png").put("image2", JSONObject.NULL).put("image3", "c.png")
                .put("image4", JSONObject.NULL).put("image5", JSONObject.NULL)
                .put("working_hour", 0).put("by_appointment", 0).put("set_origin_flag", 0).put("set_destination_flag", 0)
                .put("reviews", new JSONArray().put(new JSONObject().put("photo", "p").put("name", "Bob").put("rating", 4)))
                .put("price_custom", 0).put("add_service", 1).put("hide_image_flag", 0).put("hide_info", 1)
                .put("list_courrier_service", new JSONArray().put(new JSONObject().put("name", "Box").put("max_qty", 2)))
                .put("list_product_variant", new JSONArray().put(new JSONObject().put("view_uid", "v").put("name", "S")))
                .put("text_quantity", "left");
    }

    @Test
    public void itemViewSourceReadsThePageFields() throws Exception {
        Item item = new Item(itemView(), Item.FROM_ITEM_VIEW);
        assertEquals(2, item.imagesView.size()); // null images left out
        assertEquals("c.png", item.imagesView.get(1));
        assertTrue(item.flag_like);
        assertEquals(1, item.rvws.size());
        assertEquals(4, item.rvws.get(0).rating);
        assertEquals(8, item.whs[6].startTimeHour);
        assertNull(item.listCourrierServices); // only couriers read their services
        assertNull(item.listProductVariants); // only with use_variant
        assertEquals("left", item.text_quantity);

        Item courier = new Item(itemView().put("type", Item.TYPE_COURRIER).put("use_variant", 1), Item.FROM_ITEM_VIEW);
        assertEquals(2, courier.listCourrierServices.get(0).max_qty);
        assertEquals("S", courier.listProductVariants.get(0).name);

        // a required key missing ends the parse there: later fields keep their defaults
        JSONObject partial = itemView();
        partial.remove("reviews");
        Item cut = new Item(partial, Item.FROM_ITEM_VIEW);
        assertTrue(cut.flag_like);
        assertEquals(0, cut.hide_info);
        assertNull(cut.text_quantity);
    }

    @Test
    public void otherSourcesReadTheirOwnKeys() throws Exception {
        JSONObject line = new JSONObject().put("cart_unique_id", "l1").put("title", "Tea").put("image", "a.png")
                .put("currency", "USD").put("price", 1200).put("qty", 2).put("list_view_uid", "i1").put("view_uid", "other")
                .put("variant_view_uid", "v1").put("use_variant", 1);
        Item cart = new Item(line, Item.FROM_CART_VIEW);
        assertEquals("i1", cart.view_uid);
        assertEquals("v1", cart.variant_view_uid);
        assertFalse(cart.checked);
        Item header = new Item(line, Item.FROM_CART_HEADER);
        assertTrue(header.checked); // absent means checked
        assertNull(header.variant_view_uid);
    }
}
