/*
 * Wraps another ToolPanelServices so that one panel's properties live in the shared WindowState
 * map under keys prefixed with that panel's path, while every other call goes straight to the
 * delegate.
 */
package com.norvolor.guiswing.components;

import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.ToolPanelServices;
import com.norvolor.guiswing.service.preferences.WindowState;

import java.util.function.Consumer;

public class MapWrappingToolService implements ToolPanelServices
{

    private final ToolPanelServices delegate;
    private final String panelPath ;
    private final WindowState windowState;

    public MapWrappingToolService(ToolPanelServices delegate, String panelPath, WindowState windowState)
    {
        this.delegate = delegate;
        this.panelPath = panelPath;
        this.windowState = windowState;
    }

    @Override
    public String readProperty(String key)
    {
         return windowState.panelStateMap().get(panelPath+"."+key);
    }

    @Override
    public void writeProperty(String key, String value)
    {
        windowState.panelStateMap().put(panelPath+"."+key, value);
    }

    @Override
    public StreamingCache getDataCache()
    {
        return delegate.getDataCache();
    }

    @Override
    public RestHelper getRestHelper(String restEndpoint)
    {
        return delegate.getRestHelper(restEndpoint);
    }

    @Override
    public RestHelper getRestHelperWithPrefix(String restEndpoint)
    {
        return delegate.getRestHelperWithPrefix(restEndpoint);
    }

    @Override
    public String getUser()
    {
        return delegate.getUser();
    }

    @Override
    public void addBroadcastListener(Consumer<Object> listener)
    {
        this.delegate.addBroadcastListener(listener);
    }

    @Override
    public void removeBroadcastListener(Consumer<Object> listener)
    {
        this.delegate.removeBroadcastListener(listener);
    }

    @Override
    public void broadcastMessage(Object message)
    {
        this.delegate.broadcastMessage(message);
    }

}
