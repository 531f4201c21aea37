package norlavo.diagnostics

import diagnostics.Logger
import storage.EventFileStorage

/**
 * What the uploader reads the batches from, and where it logs their errors.
 */
internal class UploadOptions(val storage: EventFileStorage, val logger: Logger)
