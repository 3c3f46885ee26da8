/*
 * Loads snapshots over the websocket from a queue of (event, venue) streams, whose head is the
 * stream currently being paged. loggedIn fills the queue and calls kick, which schedules the
 * head's first NEXT_PAGE request. The scheduler thread serialises each Request and hands it to the
 * websocket publisher. processStringUpdate matches each reply to the head and then schedules the
 * next page or a retry, or drops the head and kicks again. The running flag and runId are checked
 * when each scheduled task fires.
 */
package com.norvolor.guiswing.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.events.LoggedOut;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SnapshotPagingProcessor
 * Pages ORDER (all venues) then EXECUTION (all venues) with NEXT_PAGE commands,
 * each client command delayed by at least 100 ms. Continues sequential paging until
 * an empty page (count <= 0) is returned. A failed page is retried a limited number
 * of times before the stream is skipped.
 * Tracks per-stream and overall totals.
 */
public class SnapshotPagingProcessor implements MessageProcessor
{
  private static final Logger log = LogManager.getLogger( SnapshotPagingProcessor.class );

  private static final long NEXT_PAGE_DELAY_MS = 100L;
  /**
   * The first request of each stream waits 400 ms, which is longer than the 100 ms wait between
   * pages.
   */
  private static final long INITIAL_STREAM_DELAY_MS = 400L;
  /**
   * Counts failures within a stream: failures 1 to 3 each resend after 500 ms, and the fourth
   * skips the stream. currentRetries is reset only in kick, so a successful page does not clear
   * it.
   */
  private static final int MAX_NEXT_PAGE_RETRIES = 3;
  private static final long RETRY_DELAY_MS = 500L;

  private final ObjectMapper mapper = new ObjectMapper();

  private final Supplier< Set< String > > tradingVenuesSupplier;
  private final Consumer< String > websocketPublisher;

  /**
   * The head is the stream in progress. It is removed only when that stream ends or is skipped, so
   * replies are checked against peekFirst.
   */
  private final Deque< PageKey > queue = new ArrayDeque<>();
  private final AtomicBoolean running = new AtomicBoolean( false );
  private final AtomicLong runId = new AtomicLong( 0 );

  /**
   * The current counters are reset by kick for each stream; the overall counters are reset by
   * loggedIn for each run.
   */
  private long currentTotal = 0;
  private int currentPages = 0;
  private long overallTotal = 0;
  private int overallPages = 0;
  private int currentRetries = 0;

  /**
   * A single daemon thread, so scheduled requests run one at a time and do not keep the JVM alive.
   */
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor( r -> {
    final Thread t = new Thread( r, "snapshotPagingThread" );
    t.setDaemon( true );
    return t;
  } );

  @Override
  public void loggedIn( final ConnectionConfiguration cfg )
  {
    // Each login gets a new run id: it tags the log lines of this paging run, and a delayed request
    // of an earlier run is not sent once it has changed.
    final long id = runId.incrementAndGet();
    Set< String > venues;
    try
    {
      venues = tradingVenuesSupplier.get();
    }
    catch( final Exception e )
    {
      log.warn( "[paging:{}] Failed to obtain trading venues for snapshot paging", id, e );
      return;
    }
    // A failed, null or empty venue lookup returns before the queue, the counters or running are
    // touched.
    if( venues == null || venues.isEmpty() )
    {
      log.warn( "[paging:{}] No trading venues available; snapshot paging disabled.", id );
      return;
    }

    // Example: venues {A, B} give ORDER A, ORDER B, EXECUTION A, EXECUTION B, in the set's
    // iteration order, so queueSize=4.
    queue.clear();
    // ORDER sequence
    for( final String v : venues )
    {
      queue.addLast( new PageKey( Request.Event.ORDER, v ) );
    }
    // EXECUTION sequence
    for( final String v : venues )
    {
      queue.addLast( new PageKey( Request.Event.EXECUTION, v ) );
    }

    currentTotal = 0;
    currentPages = 0;
    overallTotal = 0;
    overallPages = 0;
    currentRetries = 0;
    // Set before kick, because kick returns at once while running is false.
    running.set( true );
    log.info( "[paging:{}] Starting snapshot paging. venues={}, queueSize={}", id, venues.size(), queue.size() );
    log.info( "[paging:{}] Sequence: ORDER for all venues, then EXECUTION for all venues", id );
    kick();
  }

  @Override
  public void loggedOut( final LoggedOut loggedOut )
  {
    if( running.get() )
    {
      log.info(
          "[paging:{}] Logged out. Stopping snapshot paging. remainingQueue={}, overallPages={}, overallItems={}",
          runId.get(), queue.size(), overallPages, overallTotal );
    }
    // A delayed request still pending on the scheduler is dropped when it fires: running is false,
    // or a later login has changed the run id.
    running.set( false );
    queue.clear();
  }

  private void kick()
  {
    if( !running.get() )
      return;
    // peekFirst leaves the head in place; processStringUpdate removes it when the stream ends. An
    // empty queue means every stream has finished, which ends the run.
    final PageKey key = queue.peekFirst();
    if( key == null )
    {
      log.info( "[paging:{}] Snapshot paging COMPLETE. overallPages={}, overallItems={}", runId.get(), overallPages,
          overallTotal );
      running.set( false );
      return;
    }
    currentTotal = 0;
    currentPages = 0;
    currentRetries = 0;
    log.info( "[paging:{}] Begin {} snapshot for venue='{}' (remainingQueue={})",
        runId.get(), key.event(), key.venue(), queue.size() );
    requestNextPageWithDelay( key.event(), key.venue(), INITIAL_STREAM_DELAY_MS );
  }

  private void requestNextPageWithDelay( final Request.Event event, final String venue, final long delayMs )
  {
    if( !running.get() )
      return;
    // The run id is captured when the task is scheduled and compared when it fires.
    final long id = runId.get();
    try
    {
      // Running and the run id are checked again when the task fires, since logout and a new login
      // may come during the delay.
      scheduler.schedule( () -> {
        if( !running.get() || id != runId.get() )
          return;
        sendNextPageRequest( event, venue );
      }, delayMs, TimeUnit.MILLISECONDS );
    }
    catch( final RejectedExecutionException rex )
    {
      log.warn( "[paging:{}] Scheduler rejected task (executor likely shutdown). Paging stopped.", id, rex );
      running.set( false );
    }
  }

  private void sendNextPageRequest( final Request.Event event, final String venue )
  {
    if( !running.get() )
      return;
    try
    {
      final Request req = new Request();
      req.setCommand( Request.Command.NEXT_PAGE );
      req.setEvent( event );
      req.setInstance( venue );
      // The Request is serialised to JSON with Jackson and published as a string.
      websocketPublisher.accept( mapper.writeValueAsString( req ) );
      final long id = runId.get();
      if( log.isDebugEnabled() )
      {
        log.debug( "[paging:{}] -> NEXT_PAGE {} {}", id, event, venue );
      }
    }
    catch( final Exception e )
    {
      // A serialisation or publish failure is only logged; nothing is rescheduled from here.
      log.error( "[paging:{}] Failed to send NEXT_PAGE {} {}", runId.get(), event, venue, e );
    }
  }

  @Override
  public void processStringUpdate( final String input )
  {
    if( !running.get() )
      return;
    if( input == null || input.isBlank() )
      return;
    // A cheap filter: only text containing both a quoted status key and a quoted reason key goes
    // on to JSON parsing.
    if( !(input.contains( "\"status\"" ) && input.contains( "\"reason\"" )) )
      return;

    try
    {
      final JsonNode root = mapper.readTree( input );
      final String status = text( root, "status" );
      final String command = text( root, "command" );
      final String eventStr = text( root, "event" );
      final String instance = text( root, "instance" );
      final String reason = text( root, "reason" );

      // command is compared ignoring case. event must match a Request.Event constant name exactly,
      // because valueOf is case-sensitive, and unknown names are dropped.
      if( !"NEXT_PAGE".equalsIgnoreCase( command ) )
        return;
      if( eventStr == null || instance == null )
        return;

      Request.Event event;
      try
      {
        event = Request.Event.valueOf( eventStr );
      }
      catch( final IllegalArgumentException iae )
      {
        return;
      }

      final PageKey current = queue.peekFirst();
      if( current == null )
        return;
      // Replies for any stream other than the head are ignored, including a late reply that
      // arrives after its stream was skipped.
      if( current.event() != event || !current.venue().equals( instance ) )
        return; // not ours

      final long id = runId.get();

      // Any status other than OK, compared ignoring case, counts as a failure.
      if( !"OK".equalsIgnoreCase( status ) )
      {
        currentRetries++;
        if( currentRetries <= MAX_NEXT_PAGE_RETRIES )
        {
          log.warn( "[paging:{}] FAIL {}@'{}' (attempt {}/{}): reason={}. Retrying...", id, event, instance,
              currentRetries, MAX_NEXT_PAGE_RETRIES, reason );
          requestNextPageWithDelay( event, instance, RETRY_DELAY_MS );
          return;
        }
        // Exhausted retries skip this stream and move on to the next one
        log.error( "[paging:{}] FAIL {}@'{}' exceeded retries. Skipping stream. Last reason={}",
            id, event, instance, reason );
        queue.removeFirst();
        kick();
        return;
      }

      // On OK, reason carries the page's item count. For example, " 250 " parses to 250, adds to
      // both totals and requests the next page after 100 ms, while "0" or a negative value ends
      // the stream. A missing or non-numeric reason is ignored and no page is counted.
      if( reason == null )
        return;
      int count;
      try
      {
        count = Integer.parseInt( reason.trim() );
      }
      catch( final NumberFormatException nfe )
      {
        return;
      }

      currentPages++;
      overallPages++;

      if( count > 0 )
      {
        currentTotal += count;
        overallTotal += count;
        log.info( "[paging:{}] Page {} for {}@'{}' loaded: size={}, streamTotal={}, overallTotal={}",
            id, currentPages, event, instance, count, currentTotal, overallTotal );
        requestNextPageWithDelay( event, instance, NEXT_PAGE_DELAY_MS );
      }
      else
      {
        // Empty page terminates this stream
        log.info( "[paging:{}] DONE {}@'{}': pages={}, items={}. RemainingQueue={}",
            id, event, instance, currentPages, currentTotal, queue.size() - 1 );
        // Removed only after the DONE log line above, which subtracts one from the remaining count
        // for this head that is still queued.
        queue.removeFirst();
        kick();
      }
    }
    catch( final Exception ex )
    {
      // Malformed JSON and any other exception are dropped and logged only at debug level.
      if( log.isDebugEnabled() )
      {
        log.debug( "[paging:{}] Ignored non-paging response / parse error: {}", runId.get(), ex.toString() );
      }
    }
  }

  private static String text( final JsonNode n, final String field )
  {
    final JsonNode v = n.get( field );
    // A missing field or a JSON null gives null. Any other node gives asText, so a numeric reason
    // 12 reads as "12".
    return (v == null || v.isNull()) ? null : v.asText();
  }

  private record PageKey(Request.Event event, String venue)
  {
  }

  public SnapshotPagingProcessor( final Supplier< Set< String > > tradingVenuesSupplier,
      final Consumer< String > websocketPublisher )
  {
    this.tradingVenuesSupplier = tradingVenuesSupplier;
    this.websocketPublisher = websocketPublisher;
  }
}
