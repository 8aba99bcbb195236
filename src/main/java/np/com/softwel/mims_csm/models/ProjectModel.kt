/*
 * Holds one project's fields as strings that default to the empty string, and turns a given
 * ProjectModel into a multipart form whose part names equal the field names. The caller builds and
 * sends the entity from the returned builder; nothing here checks or converts any value.
 */
package np.com.softwel.mims_csm.models

import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder

/**
 * One project (scheme) as ProjectActivity reads and posts it. Amounts are kept as strings.
 */
class ProjectModel {
    var project_id: String = ""
    var contract_code: String = ""
    var project_name: String = ""
    var project_type: String = ""
    var ward: String = ""
    var chairperson_name: String = ""
    var chairperson_contact: String = ""
    var women_participation_in_consumer_committee: String = ""
    var scheme_agreement_date: String = ""
    var scheme_completion_date: String = ""
    /**
     * Amounts stay strings, so whatever was entered is posted without number parsing or
     * formatting.
     */
    var agreement_amount: String = ""
    var cost_sharing_status: String = ""
    var cost_sharing_percentage: String = ""
    var municipality_amount: String = ""
    var consumer_committee_amount: String = ""
    var government_amount: String = ""
    var other_organizations_amount: String = ""
    var total_scheme_amount: String = ""
    var municipality_code: String = ""

    /**
     * Reads its fields from pm, not from this object. project_id is sent only when edit is 1.
     * Text parts are UTF-8 so Nepali values reach the service unchanged.
     */
    fun getBuilderData(pm: ProjectModel, edit: Int): MultipartEntityBuilder {
        // One content type serves every part, and a field left at its empty default still goes out
        // as an empty text part rather than being skipped.
        val text = ContentType.create("text/plain", Charsets.UTF_8)
        val builder = MultipartEntityBuilder.create()
        // Any edit value other than 1, such as 0 for a new project, leaves out project_id, so the
        // form carries only the other eighteen fields.
        if (edit == 1) {
            builder.addTextBody("project_id", pm.project_id, text)
        }
        builder.addTextBody("contract_code", pm.contract_code, text)
        builder.addTextBody("project_name", pm.project_name, text)
        builder.addTextBody("project_type", pm.project_type, text)
        builder.addTextBody("ward", pm.ward, text)
        builder.addTextBody("chairperson_name", pm.chairperson_name, text)
        builder.addTextBody("chairperson_contact", pm.chairperson_contact, text)
        builder.addTextBody("women_participation_in_consumer_committee", pm.women_participation_in_consumer_committee, text)
        builder.addTextBody("scheme_agreement_date", pm.scheme_agreement_date, text)
        builder.addTextBody("scheme_completion_date", pm.scheme_completion_date, text)
        builder.addTextBody("agreement_amount", pm.agreement_amount, text)
        builder.addTextBody("cost_sharing_status", pm.cost_sharing_status, text)
        builder.addTextBody("cost_sharing_percentage", pm.cost_sharing_percentage, text)
        builder.addTextBody("municipality_amount", pm.municipality_amount, text)
        builder.addTextBody("consumer_committee_amount", pm.consumer_committee_amount, text)
        builder.addTextBody("government_amount", pm.government_amount, text)
        builder.addTextBody("other_organizations_amount", pm.other_organizations_amount, text)
        builder.addTextBody("total_scheme_amount", pm.total_scheme_amount, text)
        builder.addTextBody("municipality_code", pm.municipality_code, text)
        // The builder is returned unbuilt, so the caller can still add parts before calling build.
        return builder
    }
}
