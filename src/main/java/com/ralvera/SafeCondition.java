/*
 * Adapts a Guava Predicate to a squirrel-foundation Condition for guarding transitions. If the
 * predicate throws an Exception, the failure is logged and the condition reports false, so the
 * transition is declined rather than aborted.
 */
package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.Condition;
import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;

public final class SafeCondition<Context> implements Condition<Context>
{
  private static final Logger log = LoggerFactory.getLogger(SafeCondition.class);
  private final Predicate<Context> predicate;
  //------------------------------------------------------------------------------------------------------------------

  private SafeCondition(final Predicate<Context> predicate)
  {
    // A null predicate fails at construction.
    this.predicate = Preconditions.checkNotNull(predicate);
  }
  //------------------------------------------------------------------------------------------------------------------

  public static <T> SafeCondition<T> ofPredicate(final Predicate<T> predicate)
  {
    return new SafeCondition<T>(predicate);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final boolean isSatisfied(final Context context)
  {
    final boolean result;

    try
    {
      // Only Exception is caught; Exceptions thrown by the predicate still propagate to the state
      // machine.
      result = predicate.apply(context);
    }
    catch (final Exception e)
    {
      log.error("Condition failure: {}", GeneralUtils.describeThrowable(e));
      return false;
    }

    return result;
  }

  @Override
  public final String name()
  {
    // Uses the predicate's runtime class name, e.g. an anonymous class inside com.x.Guards gives
    // "SafeCondition.of(com.x.Guards$1)".
    return "SafeCondition.of(" + predicate.getClass().getName() + ")";
  }
}
