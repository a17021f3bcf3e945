/*
 * Keeps race courses in memory, sorted by id, and mirrors them in one JSON file. The constructor
 * loads the file once. Each put or delete builds a new map and commits it. A commit rewrites the
 * whole document through a temporary file. The in-memory map changes only after that file has
 * replaced the old one. If loading failed, every later commit is refused, so a bad file is never
 * overwritten.
 */
package dev.warfare.drone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

/** Atomic schema-versioned store; malformed existing data locks editing rather than pruning courses. */
public final class RaceCourseStore {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create(); private record Document(int version, List<RaceCourse> courses) {}
    private final Path file; private final Map<String,RaceCourse> courses = new TreeMap<>(); private boolean loadFailed;
    /**
     * Rejects files over 4,000,000 bytes, versions other than 1, missing course lists, more than
     * 256 courses, and null or duplicate ids. Any failure clears the partial map and sets
     * loadFailed. A missing file is not a failure and starts the store empty.
     */
    public RaceCourseStore(Path file) { this.file=file; if(!Files.exists(file)) return; try { if(Files.size(file)>4_000_000) throw new IOException("Course file exceeds 4 MB."); Document d=JSON.fromJson(Files.readString(file),Document.class); if(d==null||d.version()!=1||d.courses()==null||d.courses().size()>256) throw new IOException("Invalid course document."); for(RaceCourse c:d.courses()) if(c==null||courses.putIfAbsent(c.id(),c)!=null) throw new IOException("Invalid or duplicate course."); } catch (Exception exception) { courses.clear(); loadFailed=true; LoggerFactory.getLogger("warfare").error("Cannot load {}. Course editing is disabled to preserve the original file.",file,exception);} }
    /**
     * all returns a copy, so callers get a snapshot that later commits do not change.
     */
    public RaceCourse get(String id) { return courses.get(id); } public Collection<RaceCourse> all() { return List.copyOf(courses.values()); }
    public void put(RaceCourse course) throws IOException { Map<String,RaceCourse> next=new TreeMap<>(courses); next.put(course.id(),course); commit(next);}
    /**
     * Deleting an unknown id still rewrites the file with the same contents.
     */
    public void delete(String id) throws IOException { Map<String,RaceCourse> next=new TreeMap<>(courses); next.remove(id); commit(next);}
    /**
     * The temporary file is made in the target's own folder so the move can be atomic. If the file
     * system refuses an atomic move, it falls back to a plain replace. The finally block removes
     * the temporary file only when the move did not happen.
     */
    private void commit(Map<String,RaceCourse> next) throws IOException { if(loadFailed) throw new IOException("Course file could not be loaded; repair it before editing."); if(next.size()>256) throw new IOException("Maximum 256 courses."); Files.createDirectories(file.getParent()); Path tmp=Files.createTempFile(file.getParent(),"courses-",".tmp"); try { Files.writeString(tmp,JSON.toJson(new Document(1,List.copyOf(next.values())))); try { Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);} catch (AtomicMoveNotSupportedException ignored) { Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);} courses.clear(); courses.putAll(next);} finally { Files.deleteIfExists(tmp);} }
}
