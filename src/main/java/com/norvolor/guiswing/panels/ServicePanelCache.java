/*
 * Builds tool windows from the service names that the AppService reports, handing each window path
 * and a new panel to a caller-supplied builder. Each venue gets three panels and each parameter
 * name gets one. start, login and logout only log.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.ServiceNames;
import com.norvolor.guiswing.service.AppService;
import com.norvolor.guiswing.service.ToolPanel;

import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServicePanelCache {

    private final AppService gui;

    private final static Logger LOGGER = LogManager.getLogger(ServicePanelCache.class);

    public ServicePanelCache(AppService gui) {
        this.gui = gui;
    }

    public void start() {
        LOGGER.debug("start");
    }

    public void login() {
        LOGGER.debug("login");
    }


    public void logout() {
        LOGGER.debug("logout");
    }


    public void addToolWindows(BiConsumer<String,ToolPanel> windowBuilder) {
        ServiceNames serviceNames = gui.getServiceNames();
        LOGGER.debug("build service panels for new window services:{}", serviceNames);
        // Venues are sorted, and each gets its three windows in turn. Venue V yields
        // "/venue/V/trade access", "/venue/V/order blotter" and "/venue/V/trade blotter".
        serviceNames.orderVenues()
                    .stream()
                    .sorted()
                    .forEach(s -> {
                        windowBuilder.accept("/venue/" + s + "/trade access", new ExecutionsPanel(s));
                        windowBuilder.accept("/venue/" + s + "/order blotter", new VenueOrderBlotterPanel(s));
                        windowBuilder.accept("/venue/" + s + "/trade blotter", new VenueTradeBlotter(s));
                    });

        LOGGER.debug("build parameter panels");
        serviceNames.parameterNames()
                    .stream()
                    .sorted()
                    .forEach(p -> windowBuilder.accept("/params/" + paramPath(p), new RefDataParameterPanel(p)));
        LOGGER.info("discovered venue and parameter panels registered");
    }

    private String paramPath(String name) {
        // Colons become path levels: "a:b:c" gives "a/b/c".
        if (name.contains(":")) {
            return name.replaceAll(":", "/");
        }
        // A length of 2 needs exactly one occurrence with text after it. "fxAcceptorEur" gives
        // "fx/Eur/fxAcceptorEur". "fxAcceptor" splits into one part because trailing empty parts
        // are dropped, so it falls through. The words are tried in the order Acceptor, Hedger,
        // Pricer, Maker, and the first match wins.
        String[] split = name.split("Acceptor");
        if (split.length == 2) {
            return split[0] + "/" + split[1] + "/" + name;
        }
        split = name.split("Hedger");
        if (split.length == 2) {
            return split[0] + "/" + split[1] + "/" + name;
        }
        split = name.split("Pricer");
        if (split.length == 2) {
            return split[0] + "/" + split[1] + "/" + name;
        }
        split = name.split("Maker");
        if (split.length == 2) {
            return split[0] + "/" + split[1] + "/" + name;
        }
        // A name that matches none of the rules stays a single path level.
        return name;
    }
}
