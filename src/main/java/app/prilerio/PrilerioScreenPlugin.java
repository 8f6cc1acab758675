package app.prilerio;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity so that the bridge loads it; the page calls none of its methods. */
@CapacitorPlugin(name = "PrilerioScreen")
public class PrilerioScreenPlugin extends Plugin {}
