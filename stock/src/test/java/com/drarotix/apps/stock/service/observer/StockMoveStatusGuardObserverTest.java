/*
 * Checks that statusSelect of a StockMove stays as stored when it arrives through a save request,
 * a mass update or a nested edit, using Resource and WorkflowStatusGuardService. stored sets
 * status 1 and saves the move, which gives it version 0 in the JpaRepository stub. values builds
 * the request map of id, version and status. Picking and Move form a parent whose moveList is
 * mapped by Move.picking, with a StockMove subclass as the child, for the nested checks.
 */
package com.drarotix.apps.stock.service.observer;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarotix.apps.base.DrarotixException;
import com.drarotix.apps.base.service.WorkflowStatusGuardService;
import com.drarotix.apps.stock.db.StockMove;
import com.drarotix.db.JpaRepository;
import com.drarotix.db.Model;
import com.drarotix.inject.Beans;
import com.drarotix.rpc.Request;
import com.drarotix.rpc.Resource;

import jakarta.persistence.OneToMany;
import jakarta.persistence.PersistenceException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StockMoveStatusGuardObserverTest {

  public static class Picking extends Model {
    @OneToMany(mappedBy = "picking")
    private List<Move> moveList;

    public List<Move> getMoveList() {
      return moveList;
    }

    public void setMoveList(List<Move> moveList) {
      this.moveList = moveList;
    }
  }

  public static class Move extends StockMove {
    private Picking picking;

    public Picking getPicking() {
      return picking;
    }

    public void setPicking(Picking picking) {
      this.picking = picking;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends StockMove> T stored(T move) {
    // Status 1 is the stored value that each test's requests are compared against.
    move.setStatusSelect(1);
    return JpaRepository.of((Class<T>) move.getClass()).save(move);
  }

  private static Map<String, Object> values(Model record, Object version, int status) {
    return Map.of("id", record.getId(), "version", version, "statusSelect", status);
  }

  private static void save(Map<String, Object> values) {
    Resource.save(new Request(StockMove.class, List.of(values), null));
  }

  @Test
  void saveRequestKeepsTheStoredStatus() {
    StockMove move = stored(new StockMove());
    // Status 2 differs from the stored 1, so the save is expected to fail, and the stored status
    // must remain 1.
    assertThrows(PersistenceException.class, () -> save(values(move, 0, 2)));
    assertEquals(1, JpaRepository.of(StockMove.class).find(move.getId()).getStatusSelect());

    save(values(move, 0, 1));
    // Resending the unchanged status 1 passes, and the one save on top of version 0 leaves version
    // 1.
    assertEquals(1, JpaRepository.of(StockMove.class).find(move.getId()).getVersion());
  }

  @Test
  void massUpdateCarryingTheStatusIsRefused() {
    StockMove move = stored(new StockMove());
    List<Long> ids = List.of(move.getId());
    // Any mass update carrying statusSelect is expected to fail, whatever the value.
    assertThrows(
        PersistenceException.class,
        () -> Resource.massUpdate(StockMove.class, Map.of("statusSelect", 2), ids));
    Resource.massUpdate(StockMove.class, Map.of(), ids);
    // An empty mass update passes, and its save raises the version from 0 to 1.
    assertEquals(1, JpaRepository.of(StockMove.class).find(move.getId()).getVersion());
  }

  @Test
  void nestedRecordsAreComparedWhenEdited() throws DrarotixException {
    WorkflowStatusGuardService guard = Beans.get(WorkflowStatusGuardService.class);
    Picking picking = JpaRepository.of(Picking.class).save(new Picking());
    Picking other = JpaRepository.of(Picking.class).save(new Picking());
    Move move = stored(new Move());

    // an edited move of the list, a subclass of the guarded model
    Map<String, Object> edited = Map.of("moveList", List.of(values(move, 0, 2)));
    assertThrows(
        DrarotixException.class,
        () -> guard.checkNestedStatusUnchanged(Picking.class, edited, StockMove.class));

    // a reference without a version, and a differing version, are not compared
    Map<String, Object> reference = Map.of("id", move.getId(), "statusSelect", 2);
    guard.checkNestedStatusUnchanged(Picking.class, Map.of("moveList", List.of(reference)), StockMove.class);
    guard.checkNestedStatusUnchanged(Move.class, values(move, 7, 2), StockMove.class);

    // the back-reference to the parent is not walked into
    Map<String, Object> parent = Map.of("id", other.getId(), "version", 0, "moveList", edited.get("moveList"));
    // child repeats the stored status 1, but the parent it points back to carries the edited list
    // with status 2, so a throw would mean the back-reference had been walked.
    Map<String, Object> child = Map.of("id", move.getId(), "version", 0, "statusSelect", 1, "picking", parent);
    assertDoesNotThrow(
        () -> guard.checkNestedStatusUnchanged(
            Picking.class, Map.of("id", picking.getId(), "moveList", List.of(child)), StockMove.class));
  }
}
