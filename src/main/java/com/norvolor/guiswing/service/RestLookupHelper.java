/*
 * Builds authenticated RestHelper clients and uses them to fetch the lookup lists gathered into
 * ServiceNames. lookupServiceNames reads the REST base URL from the current connection state,
 * queries feeds, trading venues, parameter tables and venue reference data, and keeps the result
 * for getServiceNames. setLoginCredentials must be called before any helper is built, since each
 * RestHelper takes the environment name, user name and password from those credentials and is
 * given the shared traffic logger.
 */
package com.norvolor.guiswing.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.norvolor.guiswing.cache.ServiceNames;
import com.norvolor.guiswing.events.MutableVenue;
import com.norvolor.guiswing.events.ServerTraffic;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.login.LoginCredentials;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;
import com.norvolor.guiswing.service.preferences.PreferenceStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class RestLookupHelper
{
  private final PreferenceStore localFilePreferenceStore;
  private final Consumer< ServerTraffic > trafficLogger;
  private ServiceNames serviceNames;
  private LoginCredentials loginCredentials;

  public RestLookupHelper( final PreferenceStore localFilePreferenceStore,
      final Consumer< ServerTraffic > trafficLogger )
  {
    this.localFilePreferenceStore = localFilePreferenceStore;
    this.trafficLogger = trafficLogger;
  }

  public ServiceNames lookupServiceNames()
  {
    // Cleared first, so getServiceNames returns null while a lookup is running or after one that
    // ended in an exception.
    serviceNames = null;
    final ConnectionConfiguration currentConnectionState = localFilePreferenceStore.getCurrentConnectionState();
    final String restEndPoint = currentConnectionState.restEndPoint();

    final Set< String > feedSet = new HashSet<>();
    final Set< String > venueSet = new HashSet<>();
    final Set< String > parameterSet = new HashSet<>();
    final Map< String, Set< Long > > venueMapping = new HashMap<>();

    // SafeConstructor limits YAML loading to standard types such as lists, maps and strings. The
    // first three endpoints are read as lists of names, which JSON also satisfies, and their items
    // go into sets, so duplicates collapse.
    final Yaml yaml = new Yaml( new SafeConstructor( new LoaderOptions() ) );

    final RestHelper feedEndpoint = getRestHelper( restEndPoint + "/api/mktdata/feeds" );
    feedEndpoint.get(
        r -> feedSet.addAll( ( Collection< ? extends String > ) yaml.load( r.body().toString() ) ) );

    final RestHelper venuesEndpoint = getRestHelper( restEndPoint + "/api/trading/venues" );
    venuesEndpoint.get( r -> venueSet.addAll( ( Collection< ? extends String > ) yaml.load( r.body().toString() ) ) );
    final RestHelper parametersEndpoint = getRestHelper( restEndPoint + "/api/refdata/parameters/tables" );
    parametersEndpoint.get(
        r -> parameterSet.addAll( ( Collection< ? extends String > ) yaml.load( r.body().toString() ) ) );

    final RestHelper venueMappingEndpoint = getRestHelper( restEndPoint + "/api/refdata/venue" );
    venueMappingEndpoint.get( r -> {
      try
      {
        // Venue data is bound to MutableVenue objects with Jackson's YAMLMapper. Each venue name
        // maps to the set of its exchange values, so exchanges [4, 4, 9] give {4, 9}. A repeated
        // venue name keeps the last entry, and a parse failure is rethrown wrapped in a
        // RuntimeException.
        final List< MutableVenue > list = new YAMLMapper().readValue( r.body().toString(),
            new TypeReference< List< MutableVenue > >() {} );
        for( final MutableVenue venue : list )
        {
          venueMapping.put( venue.getName(),
              Arrays.stream( venue.getExchanges() ).boxed().collect( Collectors.toSet() ) );
        }
      }
      catch( final JsonProcessingException e )
      {
        throw new RuntimeException( e );
      }
    } );

    serviceNames = new ServiceNames( venueSet, feedSet, parameterSet, venueMapping );

    return serviceNames;
  }

  /**
   * Takes a complete URL. getRestHelperWithPrefix instead prepends the rest end point, reading it
   * afresh on each call, so a changed connection state applies to helpers built later.
   */
  public RestHelper getRestHelper( final String restEndpoint )
  {
    final RestHelper restHelper = new RestHelper( restEndpoint, loginCredentials.environment().name(),
        loginCredentials.userName(), loginCredentials.password() );
    restHelper.setTrafficLogger( trafficLogger );
    return restHelper;
  }

  public RestHelper getRestHelperWithPrefix( final String restEndpoint )
  {
    // Get the endpoint prefix from the current configuration
    final String restEndPointPrefix = localFilePreferenceStore.getCurrentConnectionState().restEndPoint();
    final RestHelper restHelper = new RestHelper( restEndPointPrefix + restEndpoint, loginCredentials.environment().name(),
        loginCredentials.userName(), loginCredentials.password() );
    restHelper.setTrafficLogger( trafficLogger );
    return restHelper;
  }

  public ServiceNames getServiceNames()
  {
    return serviceNames;
  }

  public void setLoginCredentials( final LoginCredentials loginCredentials )
  {
    this.loginCredentials = loginCredentials;
  }
}
