/*
 * Copies a zip stream entry by entry into a fresh in-memory archive. Each entry whose name matches
 * a resource gets that resource's content instead. Resources with no matching entry are appended
 * at the end, in the order Resources iterates them.
 */
package oracle.dbtools.jarcl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.jarcl.zip.EZipBuilder;

class MutatedZip extends FilterInputStream{
	
	MutatedZip(InputStream zip, Resources resources) throws IOException {
		super(mutate(zip, resources));
	}

	private static InputStream mutate(InputStream zip, Resources resources) throws IOException {
		
		ZipInputStream compressed = null;
		EZipBuilder builder = EZipBuilder.builder();
		
		try {
			List<String> doesNotExist = new ArrayList<String>();
			for (String entry: resources) {
				doesNotExist.add(entry);
			}
			
			ZipEntry zipEntry = null;
			
			if (zip != null) {
				compressed = new ZipInputStream(zip);
				for (zipEntry = compressed.getNextEntry(); zipEntry != null; zipEntry = compressed.getNextEntry()) {
					String name = zipEntry.getName();
					// A name is taken off the list on its first match, so a later entry with the
					// same name is copied unchanged; copied entries read their bytes straight from
					// the current ZipInputStream entry.
					if (doesNotExist.contains(name)) {		
						Resource updatedResource = resources.resource(name);
						builder.addEntry(name, updatedResource.content());
						doesNotExist.remove(name);
					} else {
						builder.addEntry(name, compressed);
					}
				}
			}
						
			for (String mustAdd : doesNotExist) {
				Resource newResource = resources.resource(mustAdd);
				builder.addEntry(newResource.name(), newResource.content());							
			}
								
			return builder.build();
		} finally {
			EZipBuilder.close(compressed);
		}		
	}	
}
