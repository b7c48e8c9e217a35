package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.BoardDto;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.dto.ProjectPK;
import com.mj.dsl.jpa.dao.BackUpDAO;
import com.mj.dsl.jpa.dao.DataSourceDAO;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.dao.ProjectDAO;
import com.mj.dsl.jpa.dao.ProjectInviteDAO;
import com.mj.dsl.jpa.dao.ProjectMainDAO;
import com.mj.dsl.jpa.dao.UserDAO;
import com.mj.dsl.jpa.domain.BackUpDO;
import com.mj.dsl.jpa.domain.DataSourceDO;
import com.mj.dsl.jpa.domain.ExcelsDO;
import com.mj.dsl.jpa.domain.ProjectDO;
import com.mj.dsl.jpa.domain.ProjectInviteDO;
import com.mj.dsl.jpa.domain.ProjectMainDO;
import com.mj.dsl.jpa.domain.UserDO;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 项目Service实现
 * 主要处理项目增删改查
 */
@Component("ProjectService")
public class ProjectServiceImpl implements ProjectService {

    @Autowired
    private ProjectDAO projectDAO;
    
    @Autowired
    private ProjectMainDAO projectMainDAO;

    @Autowired
    private BoardService boardService;

    @Autowired
    private ProjectInviteDAO projectInviteDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private  ExcelsDAO excelsDAO;

    @Autowired
    private DataSourceDAO dataSourceDAO;

    @Autowired
    private BackUpDAO backUpDAO;

    /** Held from reading the last project id until the transaction that saves the next one ends. */
    private static final ReentrantLock PROJECT_ID_LOCK = new ReentrantLock();

    /**
     * Looks only at rows with isDel 0 and returns 0 when there are none. A non-owner row is simply
     * deleted. The owner row also cascades: boards go through BoardService, and Excel sheets and
     * the data source are flagged with isDel 1. Backups and project rows are deleted through their
     * DAOs. Everything runs in one transaction, so a runtime failure rolls all of it back.
     */
    @Override
    @Transactional
    public Integer delete(Integer projectId) {
        List<ProjectDO> projects = projectDAO.findByProjectIdAndIsDel(projectId,0);
        if(ArrayListUtil.isBlank(projects))
            return 0;
        for (ProjectDO project : projects) {
            if(project.getLevel() != 1){
                projectDAO.delete(project);
            }else {//是主账号，则删除项目、仪表盘、Excel表、数据源表以及备份表
                List<BoardDto>  boards = boardService.selectByProjectId(projectId);
                if(ArrayListUtil.isNotBlank(boards)){
                    for(BoardDto board :boards){
                        boardService.delete(board.getBoardId());
                    }
                }
                List<ExcelsDO> excels = excelsDAO.findByProjectIdAndIsDel(projectId,0);
                if(ArrayListUtil.isNotBlank(excels)){
                    for(ExcelsDO ex :excels){
                        excelsDAO.updateDel(1,ex.getId());
                    }
                }
                // 处理数据源表及其备份表
                DataSourceDO ds = dataSourceDAO.findByProjectIdAndIsDel(projectId,0);
                if(ds!=null){
                    int  dsId = ds.getDataSourceId();
                    dataSourceDAO.updateDel(1,dsId);
                    List<BackUpDO> bus = backUpDAO.findByDataSourceId(dsId);
                    if(ArrayListUtil.isNotBlank(bus)){
                        backUpDAO.delete(bus);
                    }
                }
                projectDAO.delete(project);
            }
        }
        return projectId;
    }

    /**
     * Builds a fresh DO from the DTO and deletes it, so the DTO must carry the row's key fields. A
     * null argument returns 0.
     */
    @Override
    public Integer delete(ProjectDto project) {
        if(project == null)
            return 0;
        projectDAO.delete(toDO(project));
        return project.getProjectId();
    }

    /**
     * Returns null, not an empty list, when the user has no active rows.
     */
    @Override
    public List<ProjectDto> selectProjectsByUserId(Integer userId) {
        List<ProjectDO> projects = projectDAO.findByUidAndIsDel(userId,0);
        if(ArrayListUtil.isBlank(projects))
            return null;
        return toDTO(projects);
    }

    /**
     * If this uid has no active row in the project, it falls back to the project's active row
     * whose uid is 1. It returns null when neither exists.
     */
    @Override
    public ProjectDto selectByProjectIdAndUid(Integer projectId,int uid) {
        ProjectDO project = projectDAO.findByProjectIdAndUidAndIsDel(projectId,uid,0);
        if(project == null)
            project = projectDAO.findByProjectIdAndUidAndIsDel(projectId,1,0);
        return toDTO(project);
    }

    @Override
    public ProjectDto selectByProjectNameAndUid(String projectName, Integer uid) {
        ProjectDO project = projectDAO.findByProjectNameAndUidAndIsDel(projectName, uid, 0);
        return toDTO(project);
    }

    @Override
    @Transactional
    public int save(String projectName, int uid, int isExcel, int level, Integer loginId) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(int status) {
                PROJECT_ID_LOCK.unlock();
            }
        });
        PROJECT_ID_LOCK.lock();
        Integer projectId =  projectDAO.findLastId();
        if(projectId == null){
            projectId = 0;
        }
        ProjectDO project = new ProjectDO();
        project.setCtime(TimeUtil.getTimeStamp());
        project.setIsDel(0);
        project.setIsExcel(isExcel);
        project.setLevel(level);
        project.setLoginId(loginId);
        project.setProjectId(projectId+1);
        project.setProjectName(projectName);
        project.setUid(uid);
        ProjectDO pro = projectDAO.save(project);
        // The id is reread from the saved entity, and that value is used for the package row, the
        // board and the return value.
        projectId = pro.getProjectId();
        //新建工程时为工程配套餐
        ProjectMainDO pm = new ProjectMainDO();
        pm.setProjectId(projectId);
        pm.setCreateDate(new Date());
        pm.setEndDate(TimeUtil.afterYears(1));//有效期一年
        pm.setIsDel(0);
        pm.setPackageId(1);
        pm.setProjectUserNum(Constants.PROJECT_USER_NUMBER);//项目人数15
        projectMainDAO.save(pm);
        //新建项目后自动创建一个仪表盘
        boardService.save(null,"这是我的第一个仪表盘","我的第一个仪表盘",loginId,projectId,uid);
        return projectId;
    }

    /**
     * The invite code is an MD5 of a random UUID plus the sender's uid, and the invite starts
     * valid (1). Returns the id the database assigned.
     */
    @Override
    public int saveInvite(int uid, int projectId, int level, int sendeeId) {
        ProjectInviteDO invite = new ProjectInviteDO();
        invite.setCode(StringUtil.md5(UUID.randomUUID().toString()+String.valueOf(uid)));
        invite.setLevel(level);
        invite.setProjectId(projectId);
        invite.setUid(uid);
        invite.setValid(1);
        invite.setCtime(new Date());
        invite.setSendeeId(sendeeId);
        ProjectInviteDO inviteDO = projectInviteDAO.save(invite);
        return inviteDO.getId();
    }

    /**
     * Saving through JPA inserts or overwrites the row with the same project id and uid key.
     */
    @Override
    public ProjectDto save(ProjectDto project) {
        ProjectDO projectDO = projectDAO.save(toDO(project));
        return toDTO(projectDO);
    }

    /**
     * Returns null for a null or empty list, matching what selectProjectsByUserId passes on.
     */
    private List<ProjectDto> toDTO(List<ProjectDO> projects){
        if (ArrayListUtil.isBlank(projects))
            return null;
        List<ProjectDto> dtos = new ArrayList<ProjectDto>();
        for(ProjectDO project:projects)
            dtos.add(toDTO(project));
        return dtos;
    }

    private ProjectDto toDTO(ProjectDO project){
        if (project == null)
            return null;
        ProjectDto dto = new ProjectDto();
        dto.setCtime(project.getCtime());
        dto.setIsDel(project.getIsDel());
        dto.setIsExcel(project.getIsExcel());
        dto.setLevel(project.getLevel());
        dto.setLoginId(project.getLoginId());
        dto.setProjectId(project.getProjectId());
        dto.setProjectName(project.getProjectName());
        dto.setUid(project.getUid());
        return dto;
    }

    private ProjectDO toDO(ProjectDto project){
        if(project == null)
            return null;
        ProjectDO projectDO = new ProjectDO();
        projectDO.setCtime(project.getCtime());
        projectDO.setIsDel(project.getIsDel());
        projectDO.setIsExcel(project.getIsExcel());
        projectDO.setLevel(project.getLevel());
        projectDO.setLoginId(project.getLoginId());
        projectDO.setProjectId(project.getProjectId());
        projectDO.setProjectName(project.getProjectName());
        projectDO.setUid(project.getUid());
        return projectDO;
    }

    /**
     * Builds one JSON entry (email, level, uid) per active row whose user still exists; rows
     * without a user are skipped. Returns null when the project has no active rows, but an empty
     * list when none of the users are found. LinkedList makes the insert at the head cheap.
     */
    @Override
    public List<JSONObject> selectMembers(int projectId) {
        List<ProjectDO> projects  = projectDAO.findByProjectIdAndIsDel(projectId,0);
        if(ArrayListUtil.isBlank(projects)){
            return null;
        }
        List<JSONObject> members = new LinkedList<JSONObject>();
        for(ProjectDO project:projects){
            int uid = project.getUid();
            int level = project.getLevel();
            UserDO user = userDAO.findOne(uid);
            if(user != null){
                JSONObject obj = new JSONObject();
                obj.put("email",user.getEmail());
                obj.put("level",level);
                obj.put("uid",uid);
                // When several rows have level 1, the last one read ends up first.
                if(level == 1)
                    members.add(0,obj);//拥有者放在第一个
                else
                    members.add(obj);
            }
        }
        return members;
    }

    /**
     * Deletes only an active row, and returns the uid whether or not a row was found.
     */
    @Override
    public int deleteMember(int projectId, int uid) {
        ProjectDO project = projectDAO.findByProjectIdAndUidAndIsDel(projectId,uid,0);
        if(project!=null)
            projectDAO.delete(project);
        return uid;
    }

    /**
     * Looks the row up by its project id and uid key with no isDel filter, then saves it with the
     * new level.
     */
    @Override
    public int updateMemberLevel(int projectId, int level, int uid) {
        ProjectPK pk = new ProjectPK(projectId,uid);
        ProjectDO project = projectDAO.findOne(pk);
        project.setLevel(level);
        projectDAO.save(project);
        return level;
    }

    /**
     * A single update through the DAO that joins the caller's transaction or starts one. It
     * returns the name it was given, not a reread value.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public String updateName(Integer projectId, String projectName) {
        projectDAO.updateName(projectName,projectId);
        return projectName;
    }
}
