/*
 * Handles spreadsheet and text uploads and the browsing of project data sources under the /ds
 * path. The preview endpoints parse a multipart request, write the file into a temp/import folder
 * under the web root, pick a reader by file extension and return a JSON preview that includes the
 * saved file's full server path. uploadExcel takes such a path back, confirms it resolves inside
 * that folder, reads the file again and passes the reader and a writer to dataSourceService to
 * store it. The remaining endpoints list or delete a project's excels and report its data source,
 * tables and columns, reading user_id from the injected session.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.data.DataWriter;
import com.mj.dsl.data.reader.impl.CSVReader;
import com.mj.dsl.data.reader.impl.ExcelCsvReader;
import com.mj.dsl.data.reader.impl.ExcelReader;
import com.mj.dsl.dto.BackUpDto;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.dto.TableDto;
import com.mj.dsl.service.BackUpService;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.ExcelParser;
import com.mj.dsl.util.ExcelsUtil;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.Platform;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.SystemInfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/ds")
public class DataSourceController {

    /**
     * Logs the elapsed time of each phase as info, and failures as errors together with their
     * stack traces.
     */
    private static Logger log = LoggerFactory.getLogger(DataSourceController.class);

    /**
     * Read for the "level", "user_id" and "login_id" attributes. Nothing in this controller writes
     * to the session.
     */
    @Autowired
    private HttpSession session;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private BackUpService backUpService;

    /**
     * Saves the uploaded file, checks its size, name and extension against file_type, then parses
     * it with a reader chosen by extension. It returns per-dataset preview rows and row counts as
     * a JSON string. Any failure comes back as a warn or error result rather than as an exception.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @RequestMapping(value = "/file/preview2", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> previewExcel(HttpServletRequest request, HttpServletResponse response, @RequestParam("file_type") int file_type) throws FileUploadException {
        // This object is filled only on the success path. The raw constructor is why the unchecked
        // and rawtypes warnings are suppressed.
        AjaxResult<String> results = new AjaxResult();

        long time = System.currentTimeMillis();
        // A missing level attribute is allowed through. Only the exact read-only constant is
        // refused.
        Integer level = (Integer) session.getAttribute("level");
        if (level != null && level == Constants.PROJECT_LEVEL_ONLYREAD) {
            return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
        }
        String fileFullName = null;
        File uploadFile = null;

        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        // 解决中文乱码
        upload.setHeaderEncoding("UTF-8");

        try {
            // Every part is returned, but form fields are skipped. If several file parts arrive,
            // each one is written, and fileFullName keeps only the last, so only that file is
            // parsed below.
            List<FileItem> items = upload.parseRequest(request);
            Iterator<FileItem> itr = items.iterator();
            while (itr.hasNext()) {
                FileItem item = itr.next();


                if (!item.isFormField()) {
                    // Keeps only the text after the last slash or backslash, so a client-side path
                    // such as "C:\data\a.xlsx" becomes "a.xlsx".
                    String fileName = baseName(item.getName());

                    // The limit is in megabytes. The size is compared as a double, so 52,428,801
                    // bytes / 1,048,576 = 50.000001 is refused, while exactly 50 MB passes.
                    long upload_limit = 50;
                    double itemsize = item.getSize() * 1.000;
                    SystemInfoUtil.getMemery();
                    if (itemsize / (1024 * 1024) > upload_limit) {
                        String[] warnItems = new String[]{String.valueOf(upload_limit)};
                        return AjaxResult.newWarnResult(MessageUtil.applyMessage("上传文件超出最大文件限制[#1]", warnItems));
                    }
                    // A name without a dot, such as "report", splits into one element and is
                    // refused. For "a.tar.gz", the last element "gz" is the type shown in
                    // warnings.
                    String[] postFix = fileName.split("\\.");
                    if (postFix.length == 1) {
                        return AjaxResult.newWarnResult("文件必须带有扩展名");
                    }
                    String uploadType = postFix[postFix.length - 1];


                    String[] warnItems = new String[]{uploadType};
                    // FILE_TYPE_ALL adds no restriction of its own. The specific types accept only
                    // their own extensions, and the suffix tests are case-sensitive, so "A.XLSX"
                    // is refused.
                    if (file_type == Constants.FILE_TYPE_ALL) {

                    } else if (file_type == Constants.FILE_TYPE_EXCELS) {
                        if (fileName == null || !(fileName.endsWith(".xls") || fileName.endsWith(".xlsx"))) {
                            return AjaxResult.newWarnResult(
                                    MessageUtil.applyMessage("不支持该文件类型:[#1],请上传excels类型的文件,并且带有扩展名.", warnItems));
                        }
                    } else if (file_type == Constants.FILE_TYPE_TXT) {
                        if (fileName == null || !fileName.endsWith(".txt")) {
                            return AjaxResult.newWarnResult(
                                    MessageUtil.applyMessage("不支持该文件类型:[#1],请上传TXT类型的文件,并且带有扩展名.", warnItems));
                        }
                    } else if (file_type == Constants.FILE_TYPE_CSV) {
                        if (fileName == null || !fileName.endsWith(".csv")) {
                            return AjaxResult.newWarnResult(
                                    MessageUtil.applyMessage("不支持该文件类型:[#1],请上传CSV类型的文件,并且带有扩展名.", warnItems));
                        }
                    } else {
                        return AjaxResult.newWarnResult(
                                MessageUtil.applyMessage("不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.", warnItems));
                    }

                    // This whitelist applies after the file_type check whatever the type was, so
                    // even FILE_TYPE_ALL is limited to .xls, .xlsx, .txt and .csv.
                    if (fileName == null || fileName.equals("")
                            || !(fileName.endsWith(".xls") || fileName.endsWith(".xlsx") || fileName.endsWith(".txt") || fileName.endsWith(".csv"))) {

                        return AjaxResult.newWarnResult(
                                MessageUtil.applyMessage("不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.", warnItems));
                    }

                    // Builds web root + "/temp/import/" + current millis + "_temp_" + name, for
                    // example ".../temp/import/123_temp_sales.csv". The millis prefix keeps equal
                    // names from colliding. uploadExcel splits on "_temp_" to recover "sales.csv".
                    fileFullName = request.getSession().getServletContext().getRealPath("/")
                            + "/temp/import/" + System.currentTimeMillis() + "_temp_"
                            + fileName;

                    // Creates the folder that StringUtil.getFilePath derives from the full name
                    // when it does not exist yet, so the write below has a target directory.
                    File file = new File(StringUtil.getFilePath(fileFullName));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    uploadFile = new File(fileFullName);
                    item.write(uploadFile);
                }
            }
        } catch (Exception e) {
            // Any failure while parsing the request or writing the file ends the request here with
            // a generic upload error, so the parse step never runs.
            log.error("上传文件错误,请重试", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("上传文件错误,请重试");
        }

        // The same time variable is reset after each phase, so each log line reports only its own
        // phase.
        long end = System.currentTimeMillis();
        log.info("excel preview uploading time elapse: " + (end - time));
        time = end;


        DataReader reader = null;
        try {

            // If the request held no file part, fileFullName is still null here. The call then
            // throws, and the catch below answers with the parse error.
            if (fileFullName.endsWith(".xls")) {
                reader = new ExcelReader(fileFullName);
            } else if (fileFullName.endsWith(".txt") || fileFullName.endsWith(".csv")) {
                reader = new CSVReader(fileFullName);
            } else if (fileFullName.endsWith(".xlsx")) {
                // An .xlsx file is opened as a read-only OPC package and converted by ExcelParser
                // into a list of strings, which ExcelCsvReader then reads like CSV.
                File xlsFile = new File(fileFullName);
                OPCPackage opcpackage = OPCPackage.open(xlsFile.getPath(), PackageAccess.READ);
                List<String> csvList;
                try {
                    ExcelsUtil excelsUtil = new ExcelsUtil(xlsFile);
                    ExcelParser parser = new ExcelParser(opcpackage, excelsUtil, -1);
                    csvList = parser.process();
                } finally {
                    // revert closes the package without saving, so the uploaded file is never
                    // changed, and the handle is released even when process throws.
                    opcpackage.revert();
                }
                reader = new ExcelCsvReader(csvList);
            } else {
                String[] postFix = fileFullName.split("\\.");
                if (postFix.length == 1) {
                    return AjaxResult.newWarnResult("文件必须带有扩展名");
                }
                String uploadType = postFix[postFix.length - 1];

                String[] warnItems = new String[]{uploadType};
                return AjaxResult.newWarnResult(
                        MessageUtil.applyMessage("不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.", warnItems));
            }

            end = System.currentTimeMillis();
            log.info("excel preview init workbook time elapse: " + (end - time));
            time = end;

            // 统计每个数据集预览的行数
            String rowNumList = "";
            // Holds one count per CellSet: the size of its preview data, or 0 when that data is
            // null. For example, two sheets with 100 rows and null data give "[100, 0]".
            List<Integer> rowList = new ArrayList<Integer>();


            List<CellSet> datas = reader.preview();
            if (datas != null && datas.size() > 0) {
                for (CellSet cellSet : datas) {
                    List<Object[]> data = cellSet.getData();
                    if (data != null) {
                        rowList.add(data.size());
                    } else {
                        rowList.add(0);
                    }
                }
            }

            // Sent as the list's toString text, not as a JSON array, so the client receives a
            // string such as "[100, 0]".
            rowNumList = rowList.toString();

            // The reader's own row counts, also sent as their toString text.
            String totalRowNumList = reader.getRowNumList().toString();

            // Holds one list per sub-reader returned by getReader(), and stays empty when there
            // are none. uploadExcel parses a list of lists of this shape from its
            // remove_index_list parameter.
            List<List<Integer>> removeIndexList = new ArrayList<List<Integer>>();
            if (reader.getReader() != null && reader.getReader().length > 0) {
                DataReader[] readers = reader.getReader();
                for (DataReader r : readers) {
                    removeIndexList.add(r.getRemoveIndexList());
                }
            }

            end = System.currentTimeMillis();
            log.info("excel preview time elapse: " + (end - time));
            time = end;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", datas);
            // The full server path is exposed here. uploadExcel accepts a path of this form as
            // file_name, provided it resolves inside temp/import.
            jsonObject.put("filename", fileFullName);
            jsonObject.put("rowNumList", rowNumList);
            jsonObject.put("removeIndexList", removeIndexList);
            jsonObject.put("totalRowNumList", totalRowNumList);

            // The JSON is built first but only returned when the preview has at least one dataset.
            // A null or empty preview becomes a warning.
            if (datas == null || datas.size() == 0) {
                return AjaxResult.newWarnResult("解析文件错误,文件内容不能为空");
            } else {
                results.setSuccess(true);
                results.setData(jsonObject.toJSONString());
                log.info("parse excels and preview time elapse: " + (System.currentTimeMillis() - time));
                return results;
            }
        } catch (Exception e) {
            // Covers reader construction, xlsx conversion and preview failures alike, all with one
            // parse-error message.
            log.error("解析文件错误,请检查文件格式是否符合要求.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("解析文件错误,请检查文件格式是否符合要求.");
        } finally {
            // Runs on every exit after the try begins. reader is still null when the
            // unsupported-extension branch returns, so nothing is closed in that case.
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Follows the same upload, parse and preview flow as previewExcel, but has no file_type
     * parameter, so only the four-extension whitelist limits the upload.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @RequestMapping(value = "/file/preview", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> previewExcelDeprecated(HttpServletRequest request, HttpServletResponse response) throws FileUploadException {
        AjaxResult<String> results = new AjaxResult();

        long time = System.currentTimeMillis();
        // As in previewExcel, only an explicit read-only level is refused.
        Integer level = (Integer) session.getAttribute("level");
        if (level != null && level == Constants.PROJECT_LEVEL_ONLYREAD) {
            return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
        }
        String fileName = null;
        String fileFullName = null;
        File uploadFile = null;

        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        // 解决中文乱码
        upload.setHeaderEncoding("UTF-8");

        try {
            List<FileItem> items = upload.parseRequest(request);
            Iterator<FileItem> itr = items.iterator();
            while (itr.hasNext()) {
                FileItem item = itr.next();


                // Several file parts are each written, but only the last saved path is parsed
                // below.
                if (!item.isFormField()) {
                    fileName = baseName(item.getName());

                    // Uses the same 50 MB limit, compared in megabytes as a double.
                    long upload_limit = 50;
                    double itemsize = item.getSize() * 1.000;
                    SystemInfoUtil.getMemery();
                    if (itemsize / (1024 * 1024) > upload_limit) {
                        String[] warnItems = new String[]{String.valueOf(upload_limit)};
                        return AjaxResult.newWarnResult(MessageUtil.applyMessage("上传文件超出最大文件限制[#1]", warnItems));
                    }

                    // The extension is split out only after the name has failed the whitelist, to
                    // build the warning. A name without a dot gets the missing-extension warning
                    // instead.
                    if (fileName == null || fileName.equals("")
                            || !(fileName.endsWith(".xls") || fileName.endsWith(".xlsx") || fileName.endsWith(".txt") || fileName.endsWith(".csv"))) {
                        String[] postFix = fileName.split("\\.");
                        if (postFix.length == 1) {
                            return AjaxResult.newWarnResult("文件必须带有扩展名");
                        }
                        String uploadType = postFix[postFix.length - 1];

                        String[] warnItems = new String[]{uploadType};
                        return AjaxResult.newWarnResult(
                                MessageUtil.applyMessage("不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.", warnItems));
                    }
                    // Uses the same timestamped "_temp_" naming that uploadExcel relies on.
                    fileFullName = request.getSession().getServletContext().getRealPath("/")
                            + "/temp/import/" + System.currentTimeMillis() + "_temp_"
                            + fileName;

                    File file = new File(StringUtil.getFilePath(fileFullName));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    uploadFile = new File(fileFullName);
                    item.write(uploadFile);
                }
            }
        } catch (Exception e) {
            log.error("上传文件错误,请重试", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("上传文件错误,请重试");
        }

        long end = System.currentTimeMillis();
        log.info("excel preview uploading time elapse: " + (end - time));
        time = end;


        DataReader reader = null;
        try {

            // A missing file part leaves fileFullName null and reaches the parse-error catch.
            if (fileFullName.endsWith(".xls")) {
                reader = new ExcelReader(fileFullName);
            } else if (fileFullName.endsWith(".txt") || fileFullName.endsWith(".csv")) {
                reader = new CSVReader(fileFullName);
            } else if (fileFullName.endsWith(".xlsx")) {
                File xlsFile = new File(fileFullName);
                OPCPackage opcpackage = OPCPackage.open(xlsFile.getPath(), PackageAccess.READ);
                List<String> csvList;
                try {
                    ExcelsUtil excelsUtil = new ExcelsUtil(xlsFile);
                    ExcelParser parser = new ExcelParser(opcpackage, excelsUtil, -1);
                    csvList = parser.process();
                } finally {
                    opcpackage.revert();
                }
                reader = new ExcelCsvReader(csvList);
            } else {
                String[] postFix = fileFullName.split("\\.");
                if (postFix.length == 1) {
                    return AjaxResult.newWarnResult("文件必须带有扩展名");
                }
                String uploadType = postFix[postFix.length - 1];

                String[] warnItems = new String[]{uploadType};
                return AjaxResult.newWarnResult(
                        MessageUtil.applyMessage("不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.", warnItems));
            }

            end = System.currentTimeMillis();
            log.info("excel preview init workbook time elapse: " + (end - time));
            time = end;

            // 统计每个数据集预览的行数
            String rowNumList = "";
            List<Integer> rowList = new ArrayList<Integer>();


            // Counts are collected exactly as in previewExcel: one entry per CellSet, with 0 for
            // null data.
            List<CellSet> datas = reader.preview();
            if (datas != null && datas.size() > 0) {
                for (CellSet cellSet : datas) {
                    List<Object[]> data = cellSet.getData();
                    if (data != null) {
                        rowList.add(data.size());
                    } else {
                        rowList.add(0);
                    }
                }
            }

            rowNumList = rowList.toString();

            String totalRowNumList = reader.getRowNumList().toString();

            List<List<Integer>> removeIndexList = new ArrayList<List<Integer>>();
            if (reader.getReader() != null && reader.getReader().length > 0) {
                DataReader[] readers = reader.getReader();
                for (DataReader r : readers) {
                    removeIndexList.add(r.getRemoveIndexList());
                }
            }

            end = System.currentTimeMillis();
            log.info("excel preview time elapse: " + (end - time));
            time = end;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", datas);
            jsonObject.put("filename", fileFullName);
            jsonObject.put("rowNumList", rowNumList);
            jsonObject.put("removeIndexList", removeIndexList);
            jsonObject.put("totalRowNumList", totalRowNumList);

            // An empty or null preview gives a warning, even though the JSON was already built.
            if (datas == null || datas.size() == 0) {
                return AjaxResult.newWarnResult("解析文件错误,文件内容不能为空");
            } else {
                results.setSuccess(true);
                results.setData(jsonObject.toJSONString());
                log.info("parse excels and preview time elapse: " + (System.currentTimeMillis() - time));
                return results;
            }
        } catch (Exception e) {
            log.error("解析文件错误,请检查文件格式是否符合要求.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("解析文件错误,请检查文件格式是否符合要求.");
        } finally {
            // The reader is closed on every path where one was created.
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * 上传文件
     *
     * @param projectId  项目id
     * @param fileName
     * @return
     */
    @RequestMapping(value = "/file/save2db", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<Integer> uploadExcel(@RequestParam("file_name") String fileName,
                                           @RequestParam("project_name") String projectName,
                                           @RequestParam("project_id") Integer projectId,
                                           @RequestParam("remove_index_list") String removeIndexListString) {

		/* 判断登录状态 */
        Integer userId = (Integer) session.getAttribute("user_id");
        Integer loginId = (Integer) session.getAttribute("login_id");
        // Login is checked before the read-only level, so a user who is not logged in gets the
        // login warning first. A missing login_id is passed on as 0.
        if (userId == null) {
            return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
        }
        if (loginId == null) {
            loginId = 0;
        }

        // Stays empty when the parameter is null. Otherwise it holds the lists parsed by
        // ArrayListUtil from the client's string.
        List<List<Integer>> removeIndexList = new ArrayList<List<Integer>>();
        if (removeIndexListString != null) {
            removeIndexList = ArrayListUtil.parseStringToLists(removeIndexListString);
        }

        long time = System.currentTimeMillis();
        Integer level = (Integer) session.getAttribute("level");
        if (level != null && level == Constants.PROJECT_LEVEL_ONLYREAD) {
            return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
        }
        // Declared with a raw constructor, like the other results in this class.
        AjaxResult<Integer> results = new AjaxResult();
        try {
            DataReader reader = null;

            log.info("++++file save2db fileName = " + fileName);

            // Both paths are canonicalised before comparing, so "../" segments are resolved first.
            // Any path outside temp/import gets the "file does not exist" warning, whether or not
            // the file exists.
            if (!isImportFile(fileName)) {
                return AjaxResult.newWarnResult("文件不存在");
            }

            // The same extensions map to readers here, but .xlsx is converted through
            // ExcelsUtil.fetchCSVList rather than the OPC parser used by the preview.
            if (fileName.endsWith(".xls")) {
                reader = new ExcelReader(fileName);
            } else if (fileName.endsWith(".xlsx")) {
                List<String> csvList = ExcelsUtil.fetchCSVList(fileName);
                reader = new ExcelCsvReader(csvList);
            } else if (fileName.endsWith(".txt") || fileName.endsWith(".csv")) {
                reader = new CSVReader(fileName);
            } else {
                // There is no single-element check here, so a name without a dot reports the whole
                // name as its type.
                String[] postFix = fileName.split("\\.");
                String uploadType = postFix[postFix.length - 1];

                String[] warnItems = new String[]{uploadType};
                return AjaxResult.newWarnResult(
                        MessageUtil.applyMessage("不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.", warnItems));
            }
            // 把文件名中的"_temp_"前面的部分去掉得到最终的文件名
            String filename = fileName.split("\\_temp\\_")[1];

            // Rows are always written to the data source that getExcelDs returns. Platform picks
            // the writer for that source's dbType.
            DsInfoDto ds = dataSourceService.getExcelDs();
            DataWriter writer = Platform.getPlatform(ds.getDbType()).getWriter(ds);

            // The service's result replaces the incoming projectId and is what the client receives
            // as data.
            projectId = dataSourceService.transferAndSaveObject(reader, writer, projectId, projectName, userId, filename, loginId, removeIndexList);

            results.setSuccess(true);
            results.setData(projectId);
            reader.close();
            log.info("upload excels and save2db time elapse: " + (System.currentTimeMillis() - time));
            return results;
        } catch (Exception e) {
            // Any failure in reading, path checking or saving collapses into one system-error
            // response.
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * Returns null for a null name. When there is no separator, idx is -1 and the whole string
     * comes back. For "dir/sub\x.csv", the later backslash wins and the result is "x.csv".
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(idx + 1);
    }

    /**
     * Compares canonical paths, with the web root's temp/import folder as the base.
     * Path.startsWith matches whole name elements, so ".../temp/importX/a" is not inside
     * ".../temp/import". Any IOException from canonicalising goes to the caller's catch.
     */
    private boolean isImportFile(String path) throws IOException {
        File base = new File(session.getServletContext().getRealPath("/") + "/temp/import/").getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * 获取excels
     *
     * @param projectId
     * @return
     */
    @RequestMapping(value = "/file", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<Object> excelsGet(@RequestParam("project_id") Integer projectId) {
        // The project lookup is scoped to the session's user_id. If no project comes back, the
        // response is a not-found error before any excels are read.
        AjaxResult<Object> result = new AjaxResult();

        Integer uid = (Integer) session.getAttribute("user_id");

        try {
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, uid);
            if (project == null) {
                return AjaxResult.newErrorResult(MessageUtil.getMessage("项目[#1]不存在", String.valueOf(projectId)));
            }
            List<JSONObject> excels = dataSourceService.selectExcels(projectId);
            result.setSuccess(true);
            result.setData(excels);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 删除excels
     *
     * @param projectId
     * @return
     */
    @RequestMapping(value = "/file/{excel_id}", method = RequestMethod.DELETE)
    @ResponseBody
    public AjaxResult<String> excelDelete(@PathVariable("excel_id") Integer excelId,
                                          @RequestParam("project_id") Integer projectId) {
        AjaxResult<String> result = new AjaxResult();

        Integer uid = (Integer) session.getAttribute("user_id");

        try {
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, uid);
            if (project == null) {
                return AjaxResult.newErrorResult(MessageUtil.getMessage("项目[#1]不存在", String.valueOf(projectId)));
            }
            // Refuses to delete an excel that is not in this project's list. The flag ORs over
            // every row, and Integer.equals never matches a null excel_id.
            boolean inProject = false;
            List<JSONObject> excels = dataSourceService.selectExcels(projectId);
            for (int i = 0; excels != null && i < excels.size(); i++) {
                inProject = inProject || excelId.equals(excels.get(i).getInteger("excel_id"));
            }
            if (!inProject) {
                return AjaxResult.newErrorResult(MessageUtil.getMessage("excel[#1]不存在", String.valueOf(excelId)));
            }
            // A negative result is answered with the warning that charts still depend on the
            // excel. Any other value counts as deleted.
            int ret = dataSourceService.deleteExcel(excelId);

            if (ret < 0) {
                return AjaxResult.newWarnResult("无法删除excel，存在依赖图表");
            } else {
                result.setSuccess(true);
                result.setData("删除成功。");
                return result;
            }
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 普通ds名品获取数据库名字
     *
     * @param projectId
     * @return
     */
    @RequestMapping(value = { "" }, method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<Object> getDsName(@RequestParam("project_id") Integer projectId) {
        AjaxResult<Object> result = new AjaxResult();

        Integer uid = (Integer) session.getAttribute("user_id");

        try {
            // -1 is the service's marker for a project without a data source. It is checked before
            // the user-scoped info lookup.
            int dataSourceId = dataSourceService.getDataSourceId(projectId);
            if (dataSourceId == -1) {
                return AjaxResult.newWarnResult("数据源不存在");
            }

            // Unlike the other read endpoints, this one does not look up the project through
            // projectService. Instead it passes the session user_id to getDsInfo.
            DsInfoDto info = dataSourceService.getDsInfo(projectId, uid);
            if (info == null) {
                return AjaxResult.newWarnResult("数据源不存在");
            }

            result.setSuccess(true);

            // Returns the data source and database names together with the resolved data source id
            // and the requested project id.
            JSONObject json = new JSONObject();
            json.put("dsName", info.getDataSourceName());
            json.put("dbName", info.getDbName());
            json.put("dsId", dataSourceId);
            json.put("projectId", projectId);

            result.setData(json);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }

    }

    /**
     * 获取表
     *
     * @param projectId
     * @param visible
     * @return
     */
    @RequestMapping(value = "/table", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<List<TableDto>> tablesGet(@RequestParam("project_id") Integer projectId,
                                                @RequestParam("visible") Integer visible) {
        AjaxResult<List<TableDto>> result = new AjaxResult();

        Integer uid = (Integer) session.getAttribute("user_id");

        try {
            // Checks that the project belongs to the session user, then passes its isExcel flag
            // and the visible filter through to backUpService unchanged.
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, uid);
            if (project == null) {
                return AjaxResult.newErrorResult(MessageUtil.getMessage("项目[#1]不存在", String.valueOf(projectId)));
            }
            List<TableDto> bus = backUpService.selectTablesByProjectId(projectId, project.getIsExcel(), visible);
            result.setSuccess(true);
            result.setData(bus);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * 获取字段
     *
     * @param projectId
     * @param tableName
     * @param visible
     * @return
     */
    @RequestMapping(value = "/table/column", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<List<BackUpDto>> columnsGet(@RequestParam("project_id") Integer projectId,
                                                  @RequestParam("table_name") String tableName, @RequestParam("visible") Integer visible) {
        AjaxResult<List<BackUpDto>> result = new AjaxResult();

        Integer uid = (Integer) session.getAttribute("user_id");

        try {
            // Checks the project against the session user as tablesGet does, then passes
            // tableName, isExcel and visible through to the column lookup.
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, uid);
            if (project == null) {
                return AjaxResult.newErrorResult(MessageUtil.getMessage("项目[#1]不存在", String.valueOf(projectId)));
            }
            List<BackUpDto> bus = backUpService.selectByProjectIdAndTableName(projectId, tableName, project.getIsExcel(), visible);
            result.setSuccess(true);
            result.setData(bus);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, this.getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }
}
