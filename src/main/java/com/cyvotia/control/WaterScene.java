package com.cyvotia.control;

/**
 * The water overlay MainControl2 holds; Landscape uses its class loader to find the water
 * resources. The water itself is drawn by Landscape's WaterRenderPass.
 */
public class WaterScene {

}
