/*
 * Spring component that sends user changes to the IUserChangesObserver beans, splitting a bulk
 * change into one notification per user.
 */
package com.elverel.domain.user.service.observers;

import com.elverel.domain.observers.AbstractObservationSupport;
import com.elverel.domain.user.IUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserChangesObservationSupport extends AbstractObservationSupport<IUserChangeMetadata, IUserChangesObserver> {

  @Autowired
  public UserChangesObservationSupport(@Autowired(required = false) Collection<IUserChangesObserver> observers) {
    super(observers);
  }

  /**
   * Each notification is a copy of baseMetadata with the user states set, so the base is never
   * changed. For an update with old ids 1,2 and new ids 2,3, id 2 gets both states, id 3 gets no
   * old state, and old user 1 sends nothing. A later user with a repeated id replaces the earlier
   * one in the lookup map.
   */
  public void bulkNotify(UserChangeMetadata baseMetadata, Collection<IUser> oldUsers, Collection<IUser> newUsers) {
    UserChangeTypes actionType = baseMetadata.getActionType();

    // special case delete - one notification per old user, matched to any new state by id
    if (UserChangeTypes.DELETE.equals(actionType)) {
      Map<Integer,IUser> newUsersById = new HashMap<>();
      newUsers.forEach( newUser -> newUsersById.put(newUser.getId(), newUser));
      oldUsers.stream()
        .map( oldUser -> baseMetadata.copy()
          .setOldUserState(oldUser)
          .setNewUserState(newUsersById.get(oldUser.getId()))
        )
      .forEach(this::notifyObservers);
    } else {
      Map<Integer, IUser> oldUsersById = new HashMap<>();
      oldUsers.forEach(user -> oldUsersById.put(user.getId(), user));
      newUsers.stream()
        .map( newUser -> baseMetadata.copy()
          .setNewUserState(newUser)
          .setOldUserState(oldUsersById.get(newUser.getId()))
        )
        .forEach(this::notifyObservers);
    }
  }
}
